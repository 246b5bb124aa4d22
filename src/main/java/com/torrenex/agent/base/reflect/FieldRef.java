package com.torrenex.agent.base.reflect;

import java.lang.reflect.Field;

/**
 * Holder of a field found by ReflectionHelper (null if none).
 */
public class FieldRef {
    public final Field field;

    public FieldRef(Field field) {
        this.field = field;
    }

    public Object get(Object target) throws IllegalAccessException {
        return field == null ? null : field.get(target);
    }
}
