package com.torrenex.agent.base.reflect;

import com.torrenex.agent.base.util.reflect.MemberInvoker;

import java.lang.reflect.Method;

/**
 * Holder of a method found by ReflectionHelper (null if none).
 */
public class MethodRef implements MemberInvoker {
    public final Method method;

    public MethodRef(Method method) {
        this.method = method;
    }

    public Object invoke(Object target, Object... args) {
        return MemberAccessBase.invoke(false, method, target, args);
    }
}
