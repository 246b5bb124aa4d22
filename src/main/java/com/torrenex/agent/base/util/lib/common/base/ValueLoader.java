package com.torrenex.agent.base.util.lib.common.base;

/**
 * Computes the value for a key that a computing map does not hold yet.
 */
public interface ValueLoader<K, V> {
    V load(K key);
}
