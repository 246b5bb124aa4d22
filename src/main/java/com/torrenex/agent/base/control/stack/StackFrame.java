package com.torrenex.agent.base.control.stack;

/**
 * A finished frame of a probe's call stack: its depth, its value and its duration.
 */
public class StackFrame {
    private final int depth;
    private final long value;
    private final long duration;

    public StackFrame(int depth, long value, long duration) {
        this.depth = depth;
        this.value = value;
        this.duration = duration;
    }

    public int getDepth() {
        return depth;
    }

    public long getValue() {
        return value;
    }

    public long getDuration() {
        return duration;
    }
}
