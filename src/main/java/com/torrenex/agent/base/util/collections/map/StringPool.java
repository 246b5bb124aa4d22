package com.torrenex.agent.base.util.collections.map;

import java.util.HashMap;
import java.util.Map;

/**
 * Interns strings read from a stream.
 */
public class StringPool {
    private final Map<String, String> pool = new HashMap<>();

    public String intern(String s) {
        String p = pool.putIfAbsent(s, s);
        return p == null ? s : p;
    }
}
