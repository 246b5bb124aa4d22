package com.torrenex.core.threshold;

import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

/**
 * A telemetry value that violated a threshold: above its upper bound or below its lower bound.
 */
public class ValueSample {
	private final ThresholdIdentifier identifier;
	private final TelemetryType telemetry;
	private final long value;
	private final boolean upperThreshold;

	public ValueSample(ThresholdIdentifier identifier, TelemetryType telemetry, long value, boolean upperThreshold) {
		this.identifier = identifier;
		this.telemetry = telemetry;
		this.value = value;
		this.upperThreshold = upperThreshold;
	}

	public ThresholdIdentifier getIdentifier() {
		return identifier;
	}

	public TelemetryType getTelemetry() {
		return telemetry;
	}

	public long getValue() {
		return value;
	}

	/**
	 * @return true when the value lies above the upper bound, false when below the lower bound
	 */
	public boolean isUpperThreshold() {
		return upperThreshold;
	}
}
