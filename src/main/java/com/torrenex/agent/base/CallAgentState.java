package com.torrenex.agent.base;

/**
 * Whether the call agent (the injected java.lang.String flag) is active.
 */
public class CallAgentState {
    public static volatile boolean active;
}
