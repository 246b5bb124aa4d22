package com.torrenex.agent.base.core.model.method;

import java.util.Objects;

/**
 * A method key of owner class, name and descriptor. A null name or descriptor stands for all
 * methods or all overloads.
 */
public class InterceptionMethod {
    private String className;
    private String name;
    private String descriptor;

    public InterceptionMethod(String name, String descriptor) {
        this.name = name;
        this.descriptor = descriptor;
    }

    /**
     * Changes this key in place, so that it can be reused for lookups.
     */
    public InterceptionMethod set(String className, String name, String descriptor) {
        this.className = className;
        this.name = name;
        this.descriptor = descriptor;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof InterceptionMethod))
            return false;
        InterceptionMethod other = (InterceptionMethod) o;
        return Objects.equals(className, other.className) && Objects.equals(name, other.name)
                && Objects.equals(descriptor, other.descriptor);
    }

    @Override
    public int hashCode() {
        return Objects.hash(className, name, descriptor);
    }

    @Override
    public String toString() {
        return (className == null ? "" : className + ".") + name + (descriptor == null ? "" : descriptor);
    }
}
