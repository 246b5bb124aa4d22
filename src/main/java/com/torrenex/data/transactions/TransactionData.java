package com.torrenex.data.transactions;

import com.torrenex.common.cursor.ContextTransactionData;
import com.torrenex.common.cursor.ScopedCursor;

import java.util.Map;

/**
 * A view built from the stored trees of one cursor. The interval percentages tell how much of the
 * window the data covers (0 when there was no data).
 */
public class TransactionData implements java.io.Serializable {
	private final Map<TransactionTree, ContextTransactionData> contextData;
	private final ScopedCursor cursor;
	private final long[] extraValues;
	private final int minIntervalPercentage;
	private final int maxIntervalPercentage;
	private final boolean shortPolicyType;

	protected TransactionData(Map<TransactionTree, ContextTransactionData> contextData, ScopedCursor cursor, long[] extraValues,
			int minIntervalPercentage, int maxIntervalPercentage, boolean shortPolicyType) {
		this.contextData = contextData;
		this.cursor = cursor;
		this.extraValues = extraValues;
		this.minIntervalPercentage = minIntervalPercentage;
		this.maxIntervalPercentage = maxIntervalPercentage;
		this.shortPolicyType = shortPolicyType;
	}

	/**
	 * The call-site context of a "Called from" node, or null.
	 */
	public ContextTransactionData getContextData(TransactionTree node) {
		return contextData.get(node);
	}

	public ScopedCursor getCursor() {
		return cursor;
	}

	public long[] getExtraValues() {
		return extraValues;
	}

	public int getMinIntervalPercentage() {
		return minIntervalPercentage;
	}

	public int getMaxIntervalPercentage() {
		return maxIntervalPercentage;
	}

	public boolean isShortPolicyType() {
		return shortPolicyType;
	}
}
