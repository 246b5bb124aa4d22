package com.torrenex.data.vmdata;

import com.torrenex.data.transactions.TransactionDataInterval;

/**
 * The time ranges that spark lines cover.
 */
public enum SparkLineRange {
	LAST_HOUR("Last hour", TransactionDataInterval.HOUR),
	LAST_DAY("Last day", TransactionDataInterval.DAY);

	private final String verbose;
	private final TransactionDataInterval rangeInterval;

	SparkLineRange(String verbose, TransactionDataInterval rangeInterval) {
		this.verbose = verbose;
		this.rangeInterval = rangeInterval;
	}

	/**
	 * @return the length of the range
	 */
	public TransactionDataInterval getRangeInterval() {
		return rangeInterval;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
