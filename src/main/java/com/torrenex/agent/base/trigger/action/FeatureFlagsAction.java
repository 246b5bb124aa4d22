/*
 * Reads one flag per feature from the config's children. A child counts only if its enabled
 * attribute is true, its tag name picks the flag, and unknown tags are ignored. For allocation and
 * cpu, the child's resetData attribute also sets the matching reset flag, so an enabled cpu child
 * with resetData true sets both cpu and resetCpu. A duplicate tag can only set a flag again, but
 * the reset flags take the value from the last enabled child.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.util.Vector;

/**
 * 
 * feature flags action
 */
public abstract class FeatureFlagsAction extends Action {
	protected boolean telemetry;
	protected boolean thread;
	protected boolean allocation;
	protected boolean cpu;
	protected boolean methodStats;
	protected boolean complexity;
	protected boolean resetAllocation;
	protected boolean resetCpu;

	protected FeatureFlagsAction(TriggerConfig config) {
		telemetry = false;
		thread = false;
		allocation = false;
		cpu = false;
		methodStats = false;
		complexity = false;
		resetAllocation = false;
		resetCpu = false;
		Vector features = config.getChildren();
		for (int i = 0; i < features.size(); i++) {
			TriggerConfig featureConfig = (TriggerConfig) features.get(i);
			if (featureConfig.getBoolean("enabled", false)) {
				String tagName = featureConfig.getName();
				if (tagName.equals("telemetry"))
					telemetry = true;
				else if (tagName.equals("thread"))
					thread = true;
				else if (tagName.equals("methodStats"))
					methodStats = true;
				else if (tagName.equals("complexity"))
					complexity = true;
				else if (tagName.equals("allocation")) {
					allocation = true;
					resetAllocation = featureConfig.getBoolean("resetData", false);
				} else if (tagName.equals("cpu")) {
					cpu = true;
					resetCpu = featureConfig.getBoolean("resetData", false);
				}
			}
		}

	}
}
