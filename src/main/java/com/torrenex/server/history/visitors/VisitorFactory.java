package com.torrenex.server.history.visitors;

import com.torrenex.agent.tree.TreeNode;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.storage.codec.AggregatedTransactionTree;
import com.torrenex.storage.codec.Entry;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Merges a VM's stored tree (as built for the transaction tables) into a recorder's transaction
 * tree: each node is added under its name, its dictionary id, type and policy, with its time,
 * count, payloads and call site. The roots are merged into each other.
 */
public class VisitorFactory {
	private final StatementFactory statements;

	public VisitorFactory(StatementFactory statements) {
		this.statements = statements;
	}

	public TreeNode.TreeVisitor<Entry> visitorFor(AggregatedTransactionTree source, TransactionTree target) {
		Deque<TransactionTree> path = new ArrayDeque<>();
		TransactionTree key = new TransactionTree();
		return new TreeNode.TreeVisitor<Entry>() {
			@Override
			public boolean preVisit(Entry node) {
				TransactionTree merged;
				if (node == source) {
					merged = target;
				} else {
					key.init(node.getNameId(), node.getName(), node.getTransactionType(), node.getPolicyTypeString());
					merged = path.peek().getOrCreateChild(key);
				}
				merged.addTime(node.getTime());
				merged.addCount(node.getCount());
				TreeAggregator.addPayloads(merged, node.getPayloads());
				merged.addCallSite(node.getCallSite());
				path.push(merged);
				return true;
			}

			@Override
			public void postVisit(Entry node) {
				path.pop();
			}
		};
	}
}
