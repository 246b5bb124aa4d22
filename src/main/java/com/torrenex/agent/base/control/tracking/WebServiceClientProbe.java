package com.torrenex.agent.base.control.tracking;

/**
 * Marks the target of the web service client probe; its calls are always recorded as payloads.
 */
public interface WebServiceClientProbe {
}
