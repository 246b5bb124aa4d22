package com.torrenex.agent.base.api.probe.model;

import com.torrenex.agent.base.api.probe.interceptor.Scope;

/**
 * A scope created for a scripted call.
 */
public interface Marker extends Scope {
}
