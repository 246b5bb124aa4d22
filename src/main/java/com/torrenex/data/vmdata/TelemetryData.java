package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * The stored values of one telemetry over a time span: the timestamps and the tree of lines.
 */
public class TelemetryData implements Serializable {

    private final long[] timestamps;
    private final TelemetryNode rootNode;

    public TelemetryData(long[] timestamps, TelemetryNode rootNode) {
        this.timestamps = timestamps;
        this.rootNode = rootNode;
    }

    public long[] getTimestamps() {
        return timestamps;
    }

    public TelemetryNode getRootNode() {
        return rootNode;
    }
}
