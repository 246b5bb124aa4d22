package com.torrenex.agent.base.reflect;

/**
 * Holder of a class found by ReflectionHelper (null if none).
 */
public class MethodInfo {
    public final Class clazz;
    public final Class type;

    public MethodInfo(Class clazz) {
        this.clazz = clazz;
        this.type = clazz;
    }
}
