package com.torrenex.sampling.store;

import com.torrenex.data.transactions.TransactionTree;

/**
 * The tree that sampled nodes are currently built into, and the time of the last node added.
 */
class TreeSource {
	final State state = new State();

	static class State {
		TransactionTree tree;
		long time;
	}
}
