package com.torrenex.agent.base.reflect;

import com.torrenex.agent.base.util.reflect.FieldAccessor;

import java.lang.reflect.Field;

/**
 * Holder of a field found by ReflectionHelper (null if none).
 */
public class FieldRef implements FieldAccessor {
    public final Field field;

    public FieldRef(Field field) {
        this.field = field;
    }

    public Object get(Object target) {
        return MemberAccessBase.read(false, field, target);
    }
}
