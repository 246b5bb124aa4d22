package com.torrenex.data.vmdata;

/**
 * A telemetry identifier that is stored with settings (for example with a threshold).
 */
public class PersistentTelemetryIdentifier extends TelemetryIdentifier {

	public PersistentTelemetryIdentifier() {
	}

	public PersistentTelemetryIdentifier(String mainId, String subId) {
		super(mainId, subId);
	}
}
