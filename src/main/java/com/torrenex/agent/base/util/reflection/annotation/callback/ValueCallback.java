package com.torrenex.agent.base.util.reflection.annotation.callback;

/**
 * Receives a value once it has been read.
 */
public interface ValueCallback<T> {
    void accept(T value);
}
