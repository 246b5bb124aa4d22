/*
 * Entries compare and hash by name, transaction type and policy type string only, so any two nodes
 * with those three equal count as the same child; the name id and call site are carried alongside
 * but are not part of that key. New children are built from a key node through createChildInt and
 * copyKey.
 */
package com.torrenex.storage.codec;

import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.AggregateNode;
import com.torrenex.agent.tree.TreeNode;

import java.util.Objects;

/**
 * A node of a tree on its way into storage: name with its dictionary id, transaction type and
 * the call site the node was called through.
 */
public class Entry extends AggregateNode<String, Entry> {
	protected int nameId;
	protected TransactionType transactionType;
	private SpanContext callSite;

	public int getNameId() {
		return nameId;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public SpanContext getCallSite() {
		return callSite;
	}

	public void setCallSite(SpanContext callSite) {
		this.callSite = callSite;
	}

	@Override
	protected TreeNode createChildInt(TreeNode of) {
		Entry key = (Entry) of;
		Entry child = new Entry();
		child.copyKey(key);
		return child;
	}

	/**
	 * Copies the key and the name id; the call site is not copied, so a new child starts without
	 * one.
	 */
	protected void copyKey(Entry key) {
		this.name = key.name;
		this.policyTypeString = key.policyTypeString;
		this.transactionType = key.transactionType;
		this.nameId = key.nameId;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Entry)) {
			return false;
		}
		Entry that = (Entry) o;
		return Objects.equals(name, that.name) && transactionType == that.transactionType && Objects.equals(policyTypeString, that.policyTypeString);
	}

	@Override
	public int hashCode() {
		// Hashes exactly the three fields equals compares, so equal entries always get equal
		// hashes.
		return Objects.hash(name, transactionType, policyTypeString);
	}
}
