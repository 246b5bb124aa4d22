package com.torrenex.agent.base.wrapper;

import com.torrenex.agent.base.concurrent.ExecutorInterceptor;
import com.torrenex.agent.base.control.ProbeControl;

import java.util.concurrent.Callable;

/**
 * Calls a task handed to an executor inside the span of the ticket it was submitted with.
 */
public class CallableWrapper<V> implements Callable<V> {
    private final Callable<V> delegate;
    private final ProbeControl.Ticket ticket;
    private final ExecutorInterceptor interceptor;
    private final int kind;

    public CallableWrapper(Callable<V> delegate, ProbeControl.Ticket ticket, ExecutorInterceptor interceptor, int kind) {
        this.delegate = delegate;
        this.ticket = ticket;
        this.interceptor = interceptor;
        this.kind = kind;
    }

    public Callable<V> getDelegate() {
        return delegate;
    }

    @Override
    public V call() throws Exception {
        interceptor.pushSpan(ticket, kind);
        try {
            return delegate.call();
        } finally {
            interceptor.resetSpan();
        }
    }
}
