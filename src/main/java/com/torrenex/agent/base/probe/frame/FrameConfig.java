package com.torrenex.agent.base.probe.frame;

/**
 * How frames of a probe are built.
 */
public class FrameConfig {
    private boolean timed = true;

    public boolean isTimed() {
        return timed;
    }

    public void setTimed(boolean timed) {
        this.timed = timed;
    }
}
