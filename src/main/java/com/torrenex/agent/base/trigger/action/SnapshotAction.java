/*
 * Takes a heap snapshot with options read from the config. fullGc, calculateRetainedSizes and
 * retainSoftReferences default to true, and the other five to false. execute hands the options to
 * ProfilerController.runOfflineCommand, while snapshot hands them to runCommand.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.config.options.HeapDumpOptions;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * snapshot action
 */
public class SnapshotAction extends Action implements Snapshotable {
	/**
	 * Created with the field and then set in the constructor, so each action has its own options
	 * object.
	 */
	private HeapDumpOptions options = new HeapDumpOptions();

	public SnapshotAction(TriggerConfig actionConfig) {
		options.setFullGc(actionConfig.getBoolean("fullGc", true));
		options.setOnlyRecordedObjects(actionConfig.getBoolean("onlyRecordedObjects", false));
		options.setRecordPrimitiveData(actionConfig.getBoolean("recordPrimitiveData", false));
		options.setCalculateRetainedSizes(actionConfig.getBoolean("calculateRetainedSizes", true));
		options.setRetainSoftReferences(actionConfig.getBoolean("retainSoftReferences", true));
		options.setRetainWeakReferences(actionConfig.getBoolean("retainWeakReferences", false));
		options.setRetainPhantomReferences(actionConfig.getBoolean("retainPhantomReferences", false));
		options.setRetainFinalizerReferences(actionConfig.getBoolean("retainFinalizerReferences", false));
	}

	public void execute() {
		ProfilerController.runOfflineCommand(options);
	}

	public void snapshot() {
		ProfilerController.runCommand(options);
	}
}
