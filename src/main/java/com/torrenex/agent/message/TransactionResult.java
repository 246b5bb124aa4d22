package com.torrenex.agent.message;

import com.torrenex.agent.tree.AgentTransactionTree;

import java.util.Map;

/**
 * What an agent reports for one recording interval: the transaction tree, the backtrace tree of the
 * overdue transactions, the end-user groups by name and the time the agent recorded in the
 * interval.
 */
public class TransactionResult {
	private final AgentTransactionTree transactionTree;
	private final AgentTransactionTree backtrace;
	private final Map<String, EndUserTransaction> endUserTrees;
	private final long sampleInfo;

	public TransactionResult(AgentTransactionTree transactionTree, AgentTransactionTree backtrace, Map<String, EndUserTransaction> endUserTrees, long sampleInfo) {
		this.transactionTree = transactionTree;
		this.backtrace = backtrace;
		this.endUserTrees = endUserTrees;
		this.sampleInfo = sampleInfo;
	}

	public AgentTransactionTree getTransactionTree() {
		return transactionTree;
	}

	public AgentTransactionTree getBacktrace() {
		return backtrace;
	}

	public Map<String, EndUserTransaction> getEndUserTrees() {
		return endUserTrees;
	}

	public long getSampleInfo() {
		return sampleInfo;
	}
}
