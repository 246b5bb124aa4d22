package com.torrenex.agent.base;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A shared key/value context for scripts.
 */
public class ScriptContext implements InvocationContext {
    public static final String SCRIPT_CONTEXT_KEY = "scriptContext";
    /**
     * Shared instance; the public constructor still allows separate contexts.
     */
    private static final ScriptContext INSTANCE = new ScriptContext();
    private Map<Object, Object> values;

    public ScriptContext() {
        // ConcurrentHashMap rejects null keys and values with a NullPointerException.
        values = new ConcurrentHashMap<Object, Object>();
    }

    public static ScriptContext getInstance() {
        return INSTANCE;
    }

    public Object get(Object key) {
        return values.get(key);
    }

    public Object put(Object key, Object value) {
        return values.put(key, value);
    }

    /**
     * Return the value for a key if it is a Long, 0 otherwise.
     * @param key the key
     * @return the value
     */
    public long getLong(Object key) {
        Object val = get(key);
        // Absent keys and non-Long values such as Integer both give 0.
        return val instanceof Long ? (Long) val : 0;
    }

    /**
     * Set a long value for a key and return the old value if it was a Long, 0 otherwise.
     * @param key the key
     * @param value the value
     * @return the old value
     */
    public long putLong(Object key, long value) {
        // The value is stored boxed as a Long, so a later getLong returns it.
        Object val = put(key, value);
        return val instanceof Long ? (Long) val : 0;
    }
}
