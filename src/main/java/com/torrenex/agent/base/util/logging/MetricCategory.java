package com.torrenex.agent.base.util.logging;

/**
 * Categories of the agent's log and error messages.
 */
public enum MetricCategory {
    COMMON,
    INSTRUMENTATION,
    PROBES,
    SAMPLING,
    USER
}
