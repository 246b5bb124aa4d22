package com.torrenex.agent.base.api.probe.interceptor;

/**
 * An open frame returned by ProbeContext.enter/exit and handed back to ProbeContext.leave.
 */
public interface Scope {
}
