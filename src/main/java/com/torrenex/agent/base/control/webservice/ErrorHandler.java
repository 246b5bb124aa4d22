package com.torrenex.agent.base.control.webservice;

/**
 * Receives errors reported by the agent.
 */
public interface ErrorHandler {
    void handle(Throwable t);
}
