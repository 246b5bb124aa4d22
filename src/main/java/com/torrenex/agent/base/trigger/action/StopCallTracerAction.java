package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;

/**
 * Stops CPU sampling (the call tracer).
 */
public class StopCallTracerAction extends Action {

    public void execute() {
        ProfilerController.stopCpuSampling();
    }
}
