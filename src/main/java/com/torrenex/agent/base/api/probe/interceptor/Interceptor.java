/*
 * Three callbacks make up the contract. interceptionEnter receives the receiver and the arguments,
 * interceptionExit the return value, and interceptionExceptionExit the thrown error, each with the
 * probe context and method identity. Any of them may throw.
 */
package com.torrenex.agent.base.api.probe.interceptor;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.probe.ProbeContext;

/**
 * A target that names the methods it intercepts and receives their calls.
 */
public interface Interceptor extends Target {
    /**
     * Each entry names the class, method and descriptor to match. AbstractInterceptor's default
     * returns null.
     */
    InterceptionMethod[] getInterceptionMethods();

    void interceptionEnter(ProbeContext context, Object o, Class clazz, String className, String methodName, String signature, Object[] args) throws Throwable;

    void interceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Object returnValue) throws Throwable;

    void interceptionExceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable error) throws Throwable;
}
