package com.torrenex.agent.base.instrument.runtime;

/**
 * Key/value store handed to compiled user scripts.
 */
public interface InvocationContext {
    Object get(Object key);

    Object put(Object key, Object value);

    long getLong(Object key);

    long putLong(Object key, long value);
}
