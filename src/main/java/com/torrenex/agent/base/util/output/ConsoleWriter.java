package com.torrenex.agent.base.util.output;

/**
 * Writes messages to stderr with the agent's prefix.
 */
public class ConsoleWriter implements MessageWriter {
    public static final ConsoleWriter instance = new ConsoleWriter();

    public void println(String message) {
        System.err.println("Torrenex> " + message);
    }
}
