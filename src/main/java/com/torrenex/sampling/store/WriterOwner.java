package com.torrenex.sampling.store;

import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;

/**
 * The store, tree and VM that a TreeDataWriter writes its chunks for.
 */
class WriterOwner {
	final StatementFactory store;
	final TransactionTree tree;
	final VM vm;

	WriterOwner(StatementFactory store, TransactionTree tree, VM vm) {
		this.store = store;
		this.tree = tree;
		this.vm = vm;
	}
}
