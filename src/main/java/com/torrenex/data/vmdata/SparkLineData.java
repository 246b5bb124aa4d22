/*
 * Holder, with final fields, for one telemetry's sampled values over a SparkLineRange, together
 * with the frequency unit and the minimum and maximum of those values. The three-argument
 * constructor builds the case with no data.
 */
package com.torrenex.data.vmdata;

import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;

/**
 * The values of one telemetry over a spark line range, with their minimum and maximum. A
 * telemetry without recorded values has an empty value array.
 */
public class SparkLineData implements Serializable {
	/**
	 * One shared empty array serves every telemetry without values, so callers can test
	 * getValues().length == 0 instead of checking for null.
	 */
	private static final long[] NO_VALUES = new long[0];

	private final TelemetryType telemetryType;
	private final FrequencyUnit frequencyUnit;
	private final SparkLineRange range;
	private final long[] values;
	private final long minimum;
	private final long maximum;

	public SparkLineData(TelemetryType telemetryType, FrequencyUnit frequencyUnit, SparkLineRange range, long[] values, long minimum, long maximum) {
		this.telemetryType = telemetryType;
		this.frequencyUnit = frequencyUnit;
		this.range = range;
		this.values = values;
		// Minimum and maximum are taken as given, not computed from values; the no-data
		// constructor passes 0 for both.
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public SparkLineData(TelemetryType telemetryType, FrequencyUnit frequencyUnit, SparkLineRange range) {
		this(telemetryType, frequencyUnit, range, NO_VALUES, 0, 0);
	}

	public TelemetryType getTelemetryType() {
		return telemetryType;
	}

	public FrequencyUnit getFrequencyUnit() {
		return frequencyUnit;
	}

	public SparkLineRange getRange() {
		return range;
	}

	public long[] getValues() {
		return values;
	}

	public long getMinimum() {
		return minimum;
	}

	public long getMaximum() {
		return maximum;
	}
}
