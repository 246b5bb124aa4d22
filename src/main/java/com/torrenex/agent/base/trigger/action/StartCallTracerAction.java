/*
 * A trigger action that starts CPU sampling, first setting the sampling interval when one is
 * configured.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * Starts CPU sampling (the call tracer) with the configured sampling interval.
 */
public class StartCallTracerAction extends Action {
    private final int interval;

    public StartCallTracerAction(TriggerConfig actionConfig) {
        interval = actionConfig.getInt("interval", 0);
    }

    public void execute() {
        // An absent, unparsable or non-positive interval reads as 0 and skips setting the
        // interval.
        if (interval > 0)
            ProfilerController.setSamplingInterval(interval, 0);
        ProfilerController.startCpuSampling();
    }
}
