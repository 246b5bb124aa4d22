package com.torrenex.storage.codec;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.TreeNode;

/**
 * The storage tree built from an agent's transaction tree, in which equal siblings are merged.
 */
public class AggregatedTransactionTree extends Entry {

	/**
	 * Makes this node a lookup key for getOrCreateChild and returns it.
	 */
	public AggregatedTransactionTree createKey(String name, String policyType, TransactionType transactionType, int nameId) {
		this.name = name;
		this.policyTypeString = policyType;
		this.transactionType = transactionType;
		this.nameId = nameId;
		return this;
	}

	@Override
	protected TreeNode createChildInt(TreeNode of) {
		AggregatedTransactionTree child = new AggregatedTransactionTree();
		child.copyKey((Entry) of);
		return child;
	}

	/**
	 * Merges the payload into this node's payloads.
	 */
	public void addPayload(PayloadEntry payload, boolean copy, Object context) {
		addPayload(payload);
	}
}
