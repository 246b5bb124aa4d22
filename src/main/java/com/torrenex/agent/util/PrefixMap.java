package com.torrenex.agent.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Values by string prefix: a lookup gives the value of the longest prefix of the name that was
 * put, null if none is.
 */
public class PrefixMap<V> {
    private final Map<String, V> entries = new HashMap<String, V>();
    private int maxLength;

    public void put(String prefix, V value) {
        if (prefix == null) {
            return;
        }
        entries.put(prefix, value);
        maxLength = Math.max(maxLength, prefix.length());
    }

    public V lookup(String name) {
        for (int len = Math.min(name.length(), maxLength); len >= 0; len--) {
            V v = entries.get(name.substring(0, len));
            if (v != null) {
                return v;
            }
        }
        return null;
    }
}
