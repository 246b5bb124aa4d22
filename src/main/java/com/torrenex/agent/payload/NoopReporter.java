/*
 * An interceptor that does nothing on enter, exit or exceptional exit while still taking part in
 * the chain. It is always active, has priority 0 and accepts every name, and its level only shapes
 * its probe suffix.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.control.probe.AbstractInterceptor;

public class NoopReporter extends AbstractInterceptor {

    public static int instanceCount = 1;
    private final int level;

    public NoopReporter(Target previous, int level) {
        super(previous);
        this.level = level;
    }

    @Override
    protected String getProbeSuffix() {
        // The suffix is N followed by the level as formatted by formatId.
        return "N" + formatId(level);
    }

    @Override
    public void enter(Object object, Class delegateClass, String scope, String originalMethod, String arg, Object[] args) throws Throwable {

    }

    @Override
    public void exit(Class delegateClass, String scope, String originalMethod, String arg, Object arg1) throws Throwable {

    }

    @Override
    public void exceptionExit(Class delegateClass, String scope, String originalMethod, String arg, Throwable throwable) throws Throwable {

    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public boolean accepts(String name) {
        return true;
    }
}
