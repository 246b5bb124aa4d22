package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;

import java.util.Objects;

/**
 * A transaction info that also tells the policy of the node, so the nodes of one transaction with
 * different policies are told apart.
 */
public class TransactionTreeIdentifier extends TransactionInfo {
	private final String policyType;

	public TransactionTreeIdentifier(String name, TransactionType type, String policyType) {
		super(name, type);
		this.policyType = policyType;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && Objects.equals(policyType, ((TransactionTreeIdentifier) o).policyType);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(policyType);
	}
}
