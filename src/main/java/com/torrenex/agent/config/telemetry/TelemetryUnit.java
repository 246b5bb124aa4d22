package com.torrenex.agent.config.telemetry;

/**
 * The unit of a telemetry line's values.
 */
public enum TelemetryUnit {
    PLAIN, PER_SECOND, NANOSECONDS, BYTES, PERCENT, PER_MINUTE
}
