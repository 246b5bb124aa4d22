/*
 * Carries one transaction tree together with the context data, cursor, extra values and interval
 * percentages kept by TransactionData; the backtrace flag tells a consumer whether the tree is a
 * call tree or a backtrace tree.
 */
package com.torrenex.data.transactions;

import com.torrenex.common.cursor.ContextTransactionData;
import com.torrenex.common.cursor.ScopedCursor;

import java.util.Map;

/**
 * A call tree or, with backtrace set, a backtrace (hot spot) tree.
 */
public class TransactionTreeData extends TransactionData {
	private final TransactionTree transactionTree;
	private final boolean backtrace;

	/**
	 * Every argument except the tree and the backtrace flag goes straight to the base constructor.
	 */
	public TransactionTreeData(Map<TransactionTree, ContextTransactionData> contextData, ScopedCursor cursor, long[] extraValues,
			int minIntervalPercentage, int maxIntervalPercentage, TransactionTree transactionTree, boolean backtrace, boolean shortPolicyType) {
		super(contextData, cursor, extraValues, minIntervalPercentage, maxIntervalPercentage, shortPolicyType);
		this.transactionTree = transactionTree;
		this.backtrace = backtrace;
	}

	public TransactionTree getTransactionTree() {
		return transactionTree;
	}

	public boolean isBacktrace() {
		return backtrace;
	}
}
