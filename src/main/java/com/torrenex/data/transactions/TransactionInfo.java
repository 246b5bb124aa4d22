/*
 * Value object that pairs a transaction's name with its type; equality and hash code both come
 * from these two fields, so it can serve as a key in maps and sets.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.config.transactions.TransactionType;

import java.io.Serializable;
import java.util.Objects;

/**
 * Name and type of a transaction; equal infos denote the same transaction.
 */
public class TransactionInfo implements Serializable {
	private final String name;
	private final TransactionType type;

	public TransactionInfo(String name, TransactionType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TransactionType getType() {
		return type;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// getClass() is used instead of instanceof, so a TransactionTreeIdentifier never equals a
		// plain info with the same name and type, and that subclass can cast o after super.equals
		// without risk.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		TransactionInfo that = (TransactionInfo) o;
		return Objects.equals(name, that.name) && type == that.type;
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, type);
	}

	@Override
	public String toString() {
		return name + " (" + type + ")";
	}
}
