package com.torrenex.agent.base.control.probe;

import com.torrenex.agent.base.api.probe.interceptor.Target;

/**
 * An interceptor placed in front of a target: it has a priority and decides by name which
 * calls it takes.
 */
public abstract class AbstractInterceptor extends com.torrenex.agent.base.probe.AbstractInterceptor {

    protected AbstractInterceptor(Target previous) {
        super(previous);
    }

    public abstract int getPriority();

    public abstract boolean accepts(String name);

    @Override
    public boolean isIncluded(String description) {
        return accepts(description);
    }

    /**
     * The id under which the callee reaches this interceptor; subclasses give their own suffix,
     * and the id follows from it.
     */
    @Override
    public int getProbeId() {
        return getProbeSuffix().hashCode();
    }
}
