package com.torrenex.backend.store;

import com.google.inject.Singleton;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads stored telemetry. No agent has sent telemetry to this server yet, so every telemetry has
 * no values and there are no probe lines and no custom telemetries.
 */
@Singleton
public class TelemetryDataLoader {

    /**
     * The telemetry types with stored values, by name.
     */
    public Map<String, TelemetryType> getTelemetrySettings() {
        return new LinkedHashMap<>();
    }

    /**
     * The names of the lines stored under a telemetry's main id.
     */
    public Collection<String> getNodeNames(String mainId) {
        return Collections.emptyList();
    }

    public TelemetryMetadata getMetadata() {
        return new TelemetryMetadata(new HashSet<>());
    }

    public TelemetryData loadTelemetry(VM vm, String mainId, TelemetryInterval interval, long time, boolean average) {
        return new TelemetryData(new long[0], new TelemetryNode(mainId, null, new long[0]));
    }

    public TelemetryData loadCustomTelemetry(VM vm, CustomTelemetryNodeIdentifier identifier, TelemetryInterval interval, long time) {
        return new TelemetryData(new long[0], new TelemetryNode(identifier.getName(), null, new long[0]));
    }
}
