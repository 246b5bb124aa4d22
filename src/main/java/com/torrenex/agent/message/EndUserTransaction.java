package com.torrenex.agent.message;

/**
 * The values of one named end-user transaction group.
 */
public class EndUserTransaction extends EndUserTransactionResult {
	private final String name;

	public EndUserTransaction(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public long getTotalValue() {
		return duration;
	}

	public long getTotalCount() {
		return count;
	}
}
