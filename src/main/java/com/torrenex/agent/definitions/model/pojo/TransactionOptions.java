package com.torrenex.agent.definitions.model.pojo;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.definitions.rules.InstrumentationRule;

import java.util.Set;

/**
 * Options of a transaction definition for a class: the class, whether subclasses are included,
 * whether only the methods a class implements itself count, and whether the arguments are passed on.
 */
public class TransactionOptions implements InstrumentationRule {
    private final String className;
    private final boolean inherited;
    private final boolean implementingOnly;
    private final boolean passArguments;
    private Set<InterceptionMethod> methods;

    public TransactionOptions(String className, boolean inherited, boolean implementingOnly, boolean passArguments) {
        this.className = className;
        this.inherited = inherited;
        this.implementingOnly = implementingOnly;
        this.passArguments = passArguments;
    }

    /**
     * Dotted class name.
     */
    public String getClassName() {
        return className;
    }

    public boolean isInherited() {
        return inherited;
    }

    public boolean isImplementingOnly() {
        return implementingOnly;
    }

    /**
     * An implementing-only definition applies only once the defined methods are known.
     */
    public boolean requiresMethods() {
        return implementingOnly;
    }

    public Set<InterceptionMethod> getMethods() {
        return methods;
    }

    @Override
    public void setDefinedMethods(Set<InterceptionMethod> methods) {
        this.methods = methods;
    }

    public boolean passArguments() {
        return passArguments;
    }

    @Override
    public String toString() {
        return className;
    }
}
