package com.torrenex.agent.base.util.collections.primitive;

import java.util.Collection;
import java.util.HashMap;

/**
 * An int-keyed hash map.
 */
public class HashObjectMap<T> implements IntKeyedRegistry<T> {
    private final HashMap<Integer, T> map = new HashMap<>();

    public T get(int key) {
        return map.get(key);
    }

    public T put(int key, T value) {
        return map.put(key, value);
    }

    public T remove(int key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public Collection<T> values() {
        return map.values();
    }
}
