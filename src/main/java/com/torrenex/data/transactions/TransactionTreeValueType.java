/*
 * Which value a transaction tree shows; only AVERAGE answers isAverage with true.
 */
package com.torrenex.data.transactions;

public enum TransactionTreeValueType {
	COUNT(false), TOTAL(false), AVERAGE(true);

	private final boolean average;

	TransactionTreeValueType(boolean average) {
		this.average = average;
	}

	public boolean isAverage() {
		return average;
	}
}
