/*
 * Keeps the definition a type probe was built from, its handler and the class loaders it excludes,
 * and answers the ProbeDefinition questions with fixed values: enter, exit and exception hooks on
 * every method, static ones included, passing neither the instance nor the arguments. Subclasses
 * override groupFor or these answers. Equality is by identity of the definition and the handler,
 * so two probes built from the same two objects count as one in a set or map.
 */
package com.torrenex.agent.definitions.probes;

import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.callee.Handler;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.agent.definitions.model.pojo.TransactionOptions;

import java.util.Set;

/**
 * A transaction probe of a type: calls the type callee that the class resolver finds for it, with
 * the transaction name its handler computes.
 */
public class TypeProbe implements ProbeDefinition {
    private final Object options;
    private final Set<ClassLoaderMatcher> excludedClassLoaders;
    private final Handler handler;

    public TypeProbe(AnnotationDef options, Handler handler) {
        this(options, null, handler);
    }

    public TypeProbe(TransactionOptions options, Handler handler) {
        this(options, null, handler);
    }

    public TypeProbe(TransactionOptions options, Set<ClassLoaderMatcher> excludedClassLoaders, Handler handler) {
        // The cast to Object selects the protected constructor; without it the call would select
        // this same constructor again.
        this((Object) options, excludedClassLoaders, handler);
    }

    protected TypeProbe(Object options, Set<ClassLoaderMatcher> excludedClassLoaders, Handler handler) {
        this.options = options;
        this.excludedClassLoaders = excludedClassLoaders;
        this.handler = handler;
    }

    /**
     * The definition: an AnnotationDef or TransactionOptions.
     */
    public Object options() {
        return options;
    }

    public Handler handler() {
        return handler;
    }

    public Set<ClassLoaderMatcher> getExcludedClassLoaders() {
        return excludedClassLoaders;
    }

    /**
     * The group of the transactions of a type is the type's name.
     */
    public String groupFor(String typeName) {
        return typeName;
    }

    @Override
    public boolean hooksEnter() {
        return true;
    }

    @Override
    public boolean hooksExit() {
        return true;
    }

    @Override
    public boolean hooksException() {
        return true;
    }

    @Override
    public boolean appliesToStatic() {
        return true;
    }

    @Override
    public boolean usesInstance() {
        return false;
    }

    @Override
    public boolean usesArguments() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        // Comparing exact classes rather than using instanceof keeps a subclass probe from
        // equalling a plain TypeProbe with the same definition and handler, so equality stays
        // symmetric.
        if (o == null || o.getClass() != getClass())
            return false;
        TypeProbe other = (TypeProbe) o;
        return options == other.options && handler == other.handler;
    }

    @Override
    public int hashCode() {
        // Identity hashes agree with the == comparison in equals; a null definition or handler
        // hashes as zero.
        return System.identityHashCode(options) * 31 + System.identityHashCode(handler);
    }
}
