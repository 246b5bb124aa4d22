package com.torrenex.core.sampling;

/**
 * The families of live telemetry: telemetries of one family are sampled together, at the family's
 * interval in milliseconds.
 */
public enum OptimizableTable {
	/**
	 * Every telemetry the server records live, sampled once per second.
	 */
	TELEMETRY(1000);

	private final int interval;

	OptimizableTable(int interval) {
		this.interval = interval;
	}

	public int getInterval() {
		return interval;
	}

	/**
	 * The family of the telemetries under a main id.
	 */
	public static OptimizableTable forMainId(String mainId) {
		return TELEMETRY;
	}
}
