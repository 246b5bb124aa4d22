package com.torrenex.agent.base.util.collections.primitive;

import java.util.HashMap;
import java.util.Map;

/**
 * An unbounded {@link Cache} in a hash map; not thread-safe.
 */
public class HashCache<T> implements Cache<T> {

    private final Map<Long, T> map = new HashMap<>();

    @Override
    public T get(long key) {
        return map.get(key);
    }

    @Override
    public void put(long key, T value) {
        map.put(key, value);
    }
}
