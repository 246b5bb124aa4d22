package com.torrenex.agent.base.control.settings;

import com.torrenex.agent.base.probe.frame.FrameConfig;

/**
 * Probe settings: the global payload annotation switch and a probe's frame configuration.
 */
public class ProbeSettings {
    public static volatile boolean annotatePayloads;

    private final FrameConfig frameConfig = new FrameConfig();

    public FrameConfig getFrameConfig() {
        return frameConfig;
    }
}
