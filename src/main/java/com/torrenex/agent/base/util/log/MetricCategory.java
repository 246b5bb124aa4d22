package com.torrenex.agent.base.util.log;

/**
 * Log categories.
 */
public enum MetricCategory {
    COMMON
}
