/*
 * Value key for a configured method, compared on class name, method name and signature, any of
 * which may be null.
 */
package com.torrenex.agent.base.runtime;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.util.Objects;

/**
 * A method named in the configuration: class, method name and signature.
 */
public class CallInfo {
    private final String className;
    private final String methodName;
    private final String signature;

    public CallInfo(String className, String methodName, String signature) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
    }

    public CallInfo(TriggerConfig config) {
        // className is asked first, with the value under class as getString's second argument;
        // methodName is read the same way with method.
        this(config.getString("className", config.getString("class")), config.getString("methodName",
                config.getString("method")), config.getString("signature"));
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CallInfo)) {
            return false;
        }
        CallInfo other = (CallInfo) o;
        // Objects.equals lets null parts compare equal, which keeps instances usable as map keys
        // in MethodIds.
        return Objects.equals(className, other.className) && Objects.equals(methodName, other.methodName)
                && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, methodName, signature);
    }

    @Override
    public String toString() {
        // A null signature is left out: class a.B, method run and signature ()V give a.B.run()V,
        // and without the signature they give a.B.run.
        return className + "." + methodName + (signature == null ? "" : signature);
    }
}
