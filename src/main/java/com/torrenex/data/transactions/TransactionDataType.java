package com.torrenex.data.transactions;

/**
 * Kind of stored transaction data: the transaction trees, the end-user groups and the overdue
 * (backtrace) trees.
 */
public enum TransactionDataType {
	TRANSACTION("transaction", false),
	END_USER("enduser", false),
	OVERDUE("overdue", true);

	private final String tablePrefix;
	private final boolean removeEmpty;

	TransactionDataType(String tablePrefix, boolean removeEmpty) {
		this.tablePrefix = tablePrefix;
		this.removeEmpty = removeEmpty;
	}

	String getTablePrefix() {
		return tablePrefix;
	}

	/**
	 * The type whose slots tell where the newest data is. End-user rows are written together with
	 * the transaction rows, so their latest slot is the latest transaction slot.
	 */
	public TransactionDataType getCurrentCheckType() {
		return this == END_USER ? TRANSACTION : this;
	}

	public boolean isRemoveEmpty() {
		return removeEmpty;
	}
}
