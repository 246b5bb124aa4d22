package com.torrenex.agent.base.util.collections.primitive;

import java.util.Collection;

/**
 * A map with int keys.
 */
public interface IntKeyedRegistry<T> {
    T get(int key);

    T put(int key, T value);

    T remove(int key);

    int size();

    void clear();

    Collection<T> values();
}
