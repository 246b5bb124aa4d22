/*
 * A trigger action that starts monitor recording through startIntrospection, first passing the two
 * configured thresholds to setSamplingInterval when either is positive.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * Starts monitor (lock) recording, with the configured thresholds in ms if given.
 */
public class StartMonitorRecordingAction extends Action {
    private final int blockedThreshold;
    private final int waitingThreshold;

    public StartMonitorRecordingAction(TriggerConfig actionConfig) {
        blockedThreshold = actionConfig.getInt("blockedThreshold", 0);
        waitingThreshold = actionConfig.getInt("waitingThreshold", 0);
    }

    public void execute() {
        // Both values go through even if only one is positive, so a missing one is passed as 0.
        if (blockedThreshold > 0 || waitingThreshold > 0)
            ProfilerController.setSamplingInterval(blockedThreshold, waitingThreshold);
        ProfilerController.startIntrospection();
    }
}
