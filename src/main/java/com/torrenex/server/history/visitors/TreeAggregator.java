package com.torrenex.server.history.visitors;

import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.data.transactions.TransactionTree;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Merges an aggregated transaction tree into another: each node is added to the node of equal
 * name, type and policy at the same place in the target (created when missing), with its time,
 * count, payloads and call sites. The roots are merged into each other.
 */
public class TreeAggregator {

	public TreeNode.TreeVisitor<TransactionTree> visitorFor(TransactionTree source, TransactionTree target) {
		Deque<TransactionTree> path = new ArrayDeque<>();
		return new TreeNode.TreeVisitor<TransactionTree>() {
			@Override
			public boolean preVisit(TransactionTree node) {
				TransactionTree merged = node == source ? target : path.peek().getOrCreateChild(node);
				merged.addData(node);
				merged.addCallSites(node.getCallSites());
				path.push(merged);
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) {
				path.pop();
			}
		};
	}

	static void addPayloads(TransactionTree target, Iterable<PayloadEntry> payloads) {
		for (PayloadEntry payload : payloads) {
			target.addPayload(payload);
		}
	}
}
