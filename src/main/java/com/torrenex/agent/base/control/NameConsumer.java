package com.torrenex.agent.base.control;

/**
 * Receives registered names.
 */
public interface NameConsumer {
    void accept(int id, String name);
}
