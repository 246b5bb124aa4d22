package com.torrenex.agent.base.control;

/**
 * Call depth up to which a probe records nested calls.
 */
public class DepthLimits {
    public static final int DEFAULT_DEPTH = 10;

    public static int limitFor(int probeId) {
        return DEFAULT_DEPTH;
    }
}
