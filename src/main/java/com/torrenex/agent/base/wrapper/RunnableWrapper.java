package com.torrenex.agent.base.wrapper;

import com.torrenex.agent.base.concurrent.ExecutorInterceptor;
import com.torrenex.agent.base.control.ProbeControl;

/**
 * Runs a task handed to an executor inside the span of the ticket it was submitted with.
 */
public class RunnableWrapper implements Runnable {
    private final Runnable delegate;
    private final ProbeControl.Ticket ticket;
    private final ExecutorInterceptor interceptor;
    private final int kind;

    public RunnableWrapper(Runnable delegate, ProbeControl.Ticket ticket, ExecutorInterceptor interceptor, int kind) {
        this.delegate = delegate;
        this.ticket = ticket;
        this.interceptor = interceptor;
        this.kind = kind;
    }

    public Runnable getDelegate() {
        return delegate;
    }

    @Override
    public void run() {
        interceptor.pushSpan(ticket, kind);
        try {
            delegate.run();
        } finally {
            interceptor.resetSpan();
        }
    }
}
