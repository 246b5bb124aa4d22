package com.torrenex.agent.base;

/**
 * Whether the agent hands out native ids.
 */
public class AgentConfig {
    public static volatile boolean enabled = true;
}
