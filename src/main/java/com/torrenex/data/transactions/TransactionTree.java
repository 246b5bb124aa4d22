package com.torrenex.data.transactions;

import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.AggregateNode;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.node.NodeType;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

/**
 * A node of a stored transaction tree. Siblings are merged by name, transaction type and policy.
 * For an execution site (a remote type) the info holds the call site in its string form.
 */
public class TransactionTree extends AggregateNode<String, TransactionTree> {
	private TransactionType transactionType;
	private int nameId;
	private String info;
	private Set<SpanContext> callSites;

	public TransactionTree() {
	}

	public TransactionTree(String name, TransactionType transactionType, int nodeType) {
		this(name, transactionType, NodeType.fromId(nodeType).getTypeString());
	}

	public TransactionTree(String name, TransactionType transactionType, String policyType) {
		init(0, name, transactionType, policyType);
	}

	/**
	 * The call site in a node's info or name; null for text that is not a call site.
	 */
	public static SpanContext getCallSite(String text) {
		return text == null ? null : SpanContext.fromString(text);
	}

	public TransactionTree init(int nameId, String name, TransactionType transactionType, String policyType) {
		this.nameId = nameId;
		this.name = name;
		this.transactionType = transactionType;
		this.policyTypeString = policyType;
		return this;
	}

	@Override
	protected TreeNode createChildInt(TreeNode of) {
		TransactionTree key = (TransactionTree) of;
		TransactionTree child = new TransactionTree().init(key.nameId, key.name, key.transactionType, key.policyTypeString);
		child.info = key.info;
		return child;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public int getNameId() {
		return nameId;
	}

	public NodeType getPolicyType() {
		return NodeType.fromPolicyType(policyTypeString);
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isExecutionSite() {
		return TransactionType.isRemote(transactionType);
	}

	public boolean isVm() {
		return transactionType == TransactionType.VM;
	}

	public TransactionInfo getTransactionInfo() {
		return new TransactionInfo(name, transactionType);
	}

	public TransactionTreeIdentifier getIdentifier() {
		return new TransactionTreeIdentifier(name, transactionType, policyTypeString);
	}

	public Set<SpanContext> getCallSites() {
		return callSites;
	}

	public void setCallSites(Set<SpanContext> callSites) {
		this.callSites = callSites;
	}

	public void addCallSite(SpanContext callSite) {
		if (callSite != null) {
			if (callSites == null) {
				callSites = new HashSet<>();
			}
			callSites.add(callSite);
		}
	}

	public void addCallSites(Collection<SpanContext> callSites) {
		if (callSites != null) {
			for (SpanContext callSite : callSites) {
				addCallSite(callSite);
			}
		}
	}

	/**
	 * Adds time, count and payloads of another node to this one.
	 */
	public void addData(TransactionTree node) {
		addTime(node.getTime());
		addCount(node.getCount());
		for (PayloadEntry payload : node.getPayloads()) {
			addPayload(payload);
		}
	}

	/**
	 * Adds the time to this node and to all its ancestors, whose times include it.
	 */
	public void addTimeRecursive(long time) {
		for (TransactionTree node = this; node != null; node = node.getParent()) {
			node.addTime(time);
		}
	}

	/**
	 * Sets time and count to zero and drops the payloads.
	 */
	public void clear() {
		this.time = 0;
		this.count = 0;
		clearPayloads();
	}

	/**
	 * Removes the children that have neither a count nor a time, with their subtrees; with
	 * recursive set, also below the remaining children.
	 */
	public void removeEmpty(boolean recursive) {
		for (Iterator<TransactionTree> it = iterator(); it.hasNext(); ) {
			TransactionTree child = it.next();
			if (child.getCount() == 0 && child.getTime() == 0) {
				it.remove();
			} else if (recursive) {
				child.removeEmpty(true);
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TransactionTree)) {
			return false;
		}
		TransactionTree that = (TransactionTree) o;
		return Objects.equals(name, that.name) && transactionType == that.transactionType && Objects.equals(policyTypeString, that.policyTypeString);
	}

	@Override
	public int hashCode() {
		return Objects.hash(name, transactionType, policyTypeString);
	}

	@Override
	public String toString() {
		return name + " [" + transactionType + ", " + policyTypeString + "] count=" + count + " time=" + time;
	}
}
