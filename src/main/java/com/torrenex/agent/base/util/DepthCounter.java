/*
 * A holder for one int depth that callers change in place; default 0.
 */
package com.torrenex.agent.base.util;

/**
 * A mutable call depth.
 */
public class DepthCounter {
    public int depth;

    public DepthCounter() {
    }

    public DepthCounter(int depth) {
        this.depth = depth;
    }
}
