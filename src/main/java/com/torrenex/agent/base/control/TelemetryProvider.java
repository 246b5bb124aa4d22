package com.torrenex.agent.base.control;

import com.torrenex.agent.base.probe.ProbeContext;

/**
 * A probe target that fills the raw telemetry values of its probe on each telemetry read.
 */
public interface TelemetryProvider {
    void fillTelemetryData(ProbeContext context, long[] values);
}
