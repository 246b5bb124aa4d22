package com.torrenex.core.sampling;

/**
 * How often a tracked telemetry gets a value: DEFAULT at every sample of its family, SPARSE only
 * now and then (at most once per interval).
 */
public enum SampleFrequency {
	DEFAULT(1000),
	SPARSE(60 * 1000);

	private final long intervalMillis;

	SampleFrequency(long intervalMillis) {
		this.intervalMillis = intervalMillis;
	}

	public long getIntervalMillis() {
		return intervalMillis;
	}
}
