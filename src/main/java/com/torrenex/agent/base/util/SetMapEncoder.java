package com.torrenex.agent.base.util;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Map;

/**
 * Encodes a map of string sets for native code: per key the UTF-8 key and its values, each
 * preceded by its length, the map ended by a zero length. The native part reads the buffer and
 * calls back through callbackMethod to fill the sets.
 */
public class SetMapEncoder<T> {
    private final Map<String, T> map;

    public SetMapEncoder(Map<String, T> map) {
        this.map = map;
    }

    public int encodedSize() {
        int size = 4;
        for (Map.Entry<String, T> e : map.entrySet()) {
            size += 8 + e.getKey().getBytes(StandardCharsets.UTF_8).length;
            if (e.getValue() instanceof Collection) {
                for (Object v : (Collection<?>) e.getValue()) {
                    size += 4 + String.valueOf(v).getBytes(StandardCharsets.UTF_8).length;
                }
            }
        }
        return size;
    }

    public void encode(ByteBuffer buffer) {
        for (Map.Entry<String, T> e : map.entrySet()) {
            byte[] key = e.getKey().getBytes(StandardCharsets.UTF_8);
            buffer.putInt(key.length);
            buffer.put(key);
            Collection<?> values = e.getValue() instanceof Collection ? (Collection<?>) e.getValue() : java.util.Collections.emptyList();
            buffer.putInt(values.size());
            for (Object v : values) {
                byte[] b = String.valueOf(v).getBytes(StandardCharsets.UTF_8);
                buffer.putInt(b.length);
                buffer.put(b);
            }
        }
        buffer.putInt(0);
    }

    /**
     * The value set of a key, for the native callback.
     */
    public T valuesOf(String key) {
        return map.get(key);
    }

    public static Method callbackMethod() throws NoSuchMethodException {
        return SetMapEncoder.class.getMethod("valuesOf", String.class);
    }
}
