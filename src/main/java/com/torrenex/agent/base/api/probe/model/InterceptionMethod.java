package com.torrenex.agent.base.api.probe.model;

import java.util.Objects;

/**
 * One method to intercept: class name (a), method name (b) and descriptor (c). The field names
 * are looked up by reflection and handed to native code.
 */
public class InterceptionMethod {
    protected String a;
    protected String b;
    protected String c;

    public InterceptionMethod(String name, String descriptor) {
        this(null, name, descriptor);
    }

    public InterceptionMethod(String className, String name, String descriptor) {
        this.a = className;
        this.b = name;
        this.c = descriptor;
    }

    /**
     * Changes this method in place, so that one instance serves as a lookup key.
     */
    public InterceptionMethod set(String className, String name, String descriptor) {
        this.a = className;
        this.b = name;
        this.c = descriptor;
        return this;
    }

    public String getClassName() {
        return a;
    }

    public String getMethodName() {
        return b;
    }

    public String getName() {
        return b;
    }

    public String getSignature() {
        return c;
    }

    public String getDescriptor() {
        return c;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof InterceptionMethod)) {
            return false;
        }
        InterceptionMethod other = (InterceptionMethod) o;
        return Objects.equals(a, other.a) && Objects.equals(b, other.b) && Objects.equals(c, other.c);
    }

    @Override
    public int hashCode() {
        return Objects.hash(a, b, c);
    }

    @Override
    public String toString() {
        return (a == null ? "" : a + ".") + b + (c == null ? "" : c);
    }
}
