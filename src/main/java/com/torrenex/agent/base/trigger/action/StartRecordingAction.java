/*
 * A trigger action that turns on each recording feature whose inherited flag is set; flags are
 * checked independently, so any mix starts in one run.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * Switches on the recording features named in the config; FeatureAction switches them off.
 */
public class StartRecordingAction extends FeatureFlagsAction {

    public StartRecordingAction(TriggerConfig actionConfig) {
        super(actionConfig);
    }

    /**
     * Features start in this fixed order; a cleared flag makes no call for its feature.
     */
    public void execute() {
        if (telemetry)
            ProfilerController.startMemoryTracking();
        if (thread)
            ProfilerController.startProbes();
        if (allocation)
            ProfilerController.setAllocationRecording(true);
        if (cpu)
            ProfilerController.setRecording(true);
        if (methodStats)
            ProfilerController.startMonitorTracking();
        if (complexity)
            ProfilerController.setCollectionEnabled(true);
    }
}
