package com.torrenex.agent.base.util;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Class targets keyed by class name, for native code. The filter size is the byte length of the
 * longest key, so one buffer fits every key.
 */
public class TargetMap<T> {
    private final Map<String, T> targets;

    public TargetMap(Map<String, T> targets) {
        this.targets = targets == null ? new HashMap<String, T>() : targets;
    }

    public int size() {
        return targets.size();
    }

    public int getFilterSize() {
        int max = 0;
        for (String key : targets.keySet()) {
            max = Math.max(max, key.getBytes(StandardCharsets.UTF_8).length);
        }
        return max;
    }

    public T get(String className) {
        return targets.get(className);
    }

    public boolean contains(String className) {
        return targets.containsKey(className);
    }

    public static Method getCheckMethod() throws NoSuchMethodException {
        return TargetMap.class.getMethod("contains", String.class);
    }
}
