/*
 * Saves a profiling snapshot to a .jps file named by ActionIo.uniqueFileName; execute saves with
 * volatileFile false, and snapshot with true.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.File;

/**
 * 
 * save action
 */
public class SaveAction extends Action implements Snapshotable {

	private String file;
	private boolean number;
	private static final String EXTENSION = ".jps";

	public SaveAction(TriggerConfig actionConfig) {
		file = actionConfig.getString("file");
		number = actionConfig.getBoolean("number", false);
	}

	public void execute() {
		save(false);
	}

	public void snapshot() {
		save(true);
	}

	/**
	 * The name is recomputed on each save, so with number set, every save takes the next free
	 * index.
	 */
	public void save(boolean volatileFile) {
		File outputFile = new File(ActionIo.uniqueFileName(file, EXTENSION, number));
		ProfilerController.saveSnapshotFile(outputFile, volatileFile);
	}
}
