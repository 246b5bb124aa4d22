package com.torrenex.data.config;

/**
 * The unit in which event frequencies are shown.
 */
public enum FrequencyUnit {
	PER_SECOND("per second"),
	PER_MINUTE("per minute");

	private final String verbose;

	FrequencyUnit(String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
