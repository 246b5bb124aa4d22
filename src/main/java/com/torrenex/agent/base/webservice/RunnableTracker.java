package com.torrenex.agent.base.webservice;

import com.torrenex.agent.base.control.AbstractInterceptor;

/**
 * Base of targets that track requests carrying a span header (minimal, for the web recorder):
 * subclasses decide whether threads and requests are tracked and handle enter, exit and status.
 */
public class RunnableTracker extends AbstractInterceptor {
    protected final String headerName;

    public RunnableTracker(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }

    protected boolean isThreadTracking() {
        return isTracking();
    }

    protected boolean isRequestTracking() {
        return isTracking();
    }

    protected void enter(Object method, Object protocol) {
    }

    protected void exit(Throwable exception) {
    }

    public void recordStatus(Class cls, Object instance, int status) {
    }
}
