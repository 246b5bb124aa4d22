package com.torrenex.agent.base.util.collections.primitive;

/**
 * Values by long key; get answers null for a key never put.
 */
public interface Cache<T> {

    T get(long key);

    void put(long key, T value);
}
