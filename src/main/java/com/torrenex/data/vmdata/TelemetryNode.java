package com.torrenex.data.vmdata;

import com.torrenex.agent.config.telemetry.TelemetryUnit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of a telemetry (values at the timestamps of its {@link TelemetryData}), or a group of
 * lines as children.
 */
public class TelemetryNode implements Serializable {

    private final String description;
    private final TelemetryUnit telemetryUnit;
    private final long[] values;
    private final List<TelemetryNode> children = new ArrayList<>();

    public TelemetryNode(String description, TelemetryUnit telemetryUnit, long[] values) {
        this.description = description;
        this.telemetryUnit = telemetryUnit;
        this.values = values;
    }

    public String getDescription() {
        return description;
    }

    public TelemetryUnit getTelemetryUnit() {
        return telemetryUnit;
    }

    public long[] getValues() {
        return values;
    }

    public List<TelemetryNode> getChildren() {
        return children;
    }
}
