package com.torrenex.agent;

/**
 * The thread group of the agent's own threads.
 */
public class AgentThreads {
    public static final ThreadGroup threadGroup = AgentLog.threadGroup;

    private AgentThreads() {
    }
}
