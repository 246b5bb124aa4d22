package com.torrenex.agent.base.config.options;

/**
 * Which value of a tracked probe is shown.
 */
public enum ProbeValueType {
    COUNT, TIME, THROUGHPUT
}
