package com.torrenex.agent.tree;

import com.torrenex.agent.config.transactions.TransactionType;

import java.util.Objects;

/**
 * The transaction tree an agent reports for one interval. A REMOTE node's name is the string form
 * of the call site it was called through; a node that was called from another VM carries the id
 * of its call site.
 */
public class AgentTransactionTree extends AbstractTransactionTree<String, AgentTransactionTree> {
	private Integer callSiteId;

	public AgentTransactionTree() {
	}

	public AgentTransactionTree(String name, TransactionType transactionType, String policyType) {
		this.name = name;
		this.transactionType = transactionType;
		this.policyTypeString = policyType;
	}

	@Override
	protected TreeNode createChildInt(TreeNode of) {
		AgentTransactionTree key = (AgentTransactionTree) of;
		AgentTransactionTree child = new AgentTransactionTree(key.name, key.transactionType, key.policyTypeString);
		child.callSiteId = key.callSiteId;
		return child;
	}

	public Integer getCallSiteId() {
		return callSiteId;
	}

	public void setCallSiteId(Integer callSiteId) {
		this.callSiteId = callSiteId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof AgentTransactionTree)) {
			return false;
		}
		AgentTransactionTree that = (AgentTransactionTree) o;
		return Objects.equals(name, that.name) && transactionType == that.transactionType && Objects.equals(policyTypeString, that.policyTypeString);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, transactionType, policyTypeString);
	}
}
