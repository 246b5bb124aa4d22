package com.torrenex.shared.result;

import com.torrenex.data.vmdata.TelemetryNode;

/**
 * The values of one telemetry line (or group of lines) at the given timestamps.
 */
public class TelemetryResult extends ApiResult {

    private final long[] timestamps;
    private final TelemetryNode node;

    public TelemetryResult(long[] timestamps, TelemetryNode node) {
        this.timestamps = timestamps;
        this.node = node;
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    public TelemetryNode getNode() {
        return node;
    }
}
