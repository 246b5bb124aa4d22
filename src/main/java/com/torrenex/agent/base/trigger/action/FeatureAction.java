/*
 * Maps each flag read by FeatureFlagsAction onto one ProfilerController call, checked in a fixed
 * order. Flags left false call nothing, and the reset flags are not read here.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * feature action
 */
public class FeatureAction extends FeatureFlagsAction {

	public FeatureAction(TriggerConfig actionConfig) {
		super(actionConfig);
	}

	public void execute() {
		if (telemetry)
			ProfilerController.stopMemoryTracking();
		if (thread)
			ProfilerController.stopProbes();
		if (allocation)
			ProfilerController.startSession();
		if (cpu)
			ProfilerController.stopSession();
		if (methodStats)
			ProfilerController.startMonitorTracking();
		if (complexity)
			ProfilerController.setCollectionEnabled(false);
	}
}
