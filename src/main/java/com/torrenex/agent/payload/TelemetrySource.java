/*
 * Lets a probe target fill its own telemetry values.
 */
package com.torrenex.agent.payload;

public interface TelemetrySource {
    void fillTelemetry(long[] values, long[] scopedData);
}
