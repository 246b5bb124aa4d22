package com.torrenex.agent.tree;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.node.NodeType;

/**
 * A node of a recorded transaction tree as the trigger evaluation reads it.
 */
public interface TransactionNode {
	String getName();

	TransactionType getTransactionType();

	NodeType getPolicyType();

	long getCount();

	void visit(TreeNode.TreeVisitor visitor);
}
