package com.torrenex.agent.config.transactions;

/**
 * The unit of a policy threshold: milliseconds, or percent of the transaction's baseline duration.
 */
public enum DurationType {
	MILLIS("ms"),
	PERCENT("%");

	private final String verbose;

	DurationType(String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
