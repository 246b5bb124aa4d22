package com.torrenex.agent.base.api.probe.injected;

/**
 * A thread state that the application marks for a section of its code: enter() on the way in,
 * exit() on the way out. Without the agent both do nothing; with the agent, ControllerInterceptor
 * passes the state to the agent (the order of the constants gives their values there).
 */
public enum ThreadState {
    RUNNABLE, WAITING, BLOCKED, NETIO;

    public void enter() {
    }

    public void exit() {
    }
}
