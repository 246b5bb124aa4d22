/*
 * Holds the custom telemetry nodes found in the stored telemetry and hands them out read-only.
 */
package com.torrenex.backend.store;

import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;

import java.util.Collections;
import java.util.Set;

/**
 * What the stored telemetry contains beyond the built-in telemetries.
 */
public class TelemetryMetadata {

    /**
     * Kept as passed in, not copied, so later changes to the caller's set show through.
     */
    private final Set<CustomTelemetryNodeIdentifier> customTelemetryNodeIdentifiers;

    public TelemetryMetadata(Set<CustomTelemetryNodeIdentifier> customTelemetryNodeIdentifiers) {
        this.customTelemetryNodeIdentifiers = customTelemetryNodeIdentifiers;
    }

    public Set<CustomTelemetryNodeIdentifier> getCustomTelemetryNodeIdentifiers() {
        // Returns a fresh read-only view on each call.
        return Collections.unmodifiableSet(customTelemetryNodeIdentifiers);
    }
}
