/*
 * A trigger action that stops monitor recording by calling setDefaultSampling, with no
 * configuration of its own.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;

/**
 * Stops monitor (lock) recording.
 */
public class StopMonitorRecordingAction extends Action {

    public void execute() {
        ProfilerController.setDefaultSampling();
    }
}
