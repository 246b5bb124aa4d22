package com.torrenex.agent.base.util.reflect;

/**
 * Reads a field found by reflection. A missing field reads as null.
 */
public interface FieldAccessor {
    Object get(Object target);
}
