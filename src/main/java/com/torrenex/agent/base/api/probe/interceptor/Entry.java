package com.torrenex.agent.base.api.probe.interceptor;

/**
 * A payload entry created by ProbeContext.createEntry.
 */
public interface Entry {
}
