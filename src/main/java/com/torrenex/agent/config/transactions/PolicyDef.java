/*
 * Immutable pairing of a policy with the transaction name it was looked up for; TransactionDef's
 * discard marker holds null for both.
 */
package com.torrenex.agent.config.transactions;

/**
 * The policy that applies to one named transaction.
 */
public class PolicyDef {
	private final Policy policy;
	private final String transactionName;

	public PolicyDef(Policy policy, String transactionName) {
		this.policy = policy;
		this.transactionName = transactionName;
	}

	public Policy getPolicy() {
		return policy;
	}

	public String getTransactionName() {
		return transactionName;
	}
}
