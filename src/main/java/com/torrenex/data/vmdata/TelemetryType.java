package com.torrenex.data.vmdata;

import java.io.Serializable;

/**
 * A telemetry that a VM offers: its identifier and its display name.
 */
public class TelemetryType implements Serializable {
	private final PersistentTelemetryIdentifier telemetryIdentifier;
	private final String name;

	public TelemetryType(PersistentTelemetryIdentifier telemetryIdentifier, String name) {
		this.telemetryIdentifier = telemetryIdentifier;
		this.name = name;
	}

	public PersistentTelemetryIdentifier getTelemetryIdentifier() {
		return telemetryIdentifier;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
