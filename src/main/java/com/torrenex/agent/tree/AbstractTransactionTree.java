package com.torrenex.agent.tree;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.node.NodeType;

/**
 * A transaction tree node: an aggregate node with a transaction type.
 */
public abstract class AbstractTransactionTree<A, B extends AbstractTransactionTree<A, B>> extends AggregateNode<A, B> {
	protected TransactionType transactionType;

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public NodeType getPolicyType() {
		return NodeType.fromPolicyType(policyTypeString);
	}
}
