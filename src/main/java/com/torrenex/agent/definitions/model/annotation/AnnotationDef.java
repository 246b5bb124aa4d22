package com.torrenex.agent.definitions.model.annotation;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;

import java.util.Set;

/**
 * An annotation that makes the annotated classes or methods transactions.
 */
public abstract class AnnotationDef {
    private final boolean enabled;
    private final boolean inherited;
    private final boolean methodLevel;
    private Set<InterceptionMethod> methods;

    protected AnnotationDef(boolean enabled, boolean inherited, boolean methodLevel) {
        this.enabled = enabled;
        this.inherited = inherited;
        this.methodLevel = methodLevel;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isInherited() {
        return inherited;
    }

    /**
     * Whether the annotation is put on methods rather than on classes.
     */
    public boolean isMethodLevel() {
        return methodLevel;
    }

    /**
     * The methods the definition is restricted to, null for all methods.
     */
    public Set<InterceptionMethod> getMethods() {
        return methods;
    }

    public void setMethods(Set<InterceptionMethod> methods) {
        this.methods = methods;
    }
}
