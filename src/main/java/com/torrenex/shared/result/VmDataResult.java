package com.torrenex.shared.result;

import com.torrenex.data.dashboard.TransactionCount;
import com.torrenex.data.vmdata.TelemetryType;

import java.util.Map;

/**
 * The transaction counts of a VM over a time range, with the telemetry types the server stores.
 */
public class VmDataResult extends ApiResult {

    private final TransactionCount stats;
    private final Map<String, TelemetryType> telemetryTypes;

    public VmDataResult(TransactionCount stats, Map<String, TelemetryType> telemetryTypes) {
        this.stats = stats;
        this.telemetryTypes = telemetryTypes;
    }

    public TransactionCount getStats() {
        return stats;
    }

    public Map<String, TelemetryType> getTelemetryTypes() {
        return telemetryTypes;
    }
}
