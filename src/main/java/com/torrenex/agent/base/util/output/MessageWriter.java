package com.torrenex.agent.base.util.output;

/**
 * Where messages of the agent go.
 */
public interface MessageWriter {
    void println(String message);
}
