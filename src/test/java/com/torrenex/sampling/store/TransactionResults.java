package com.torrenex.sampling.store;

import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.agent.message.TransactionResult;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.AgentTransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.HistoryStore;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds agent transaction results for tests and hands them to the store as the agent connection
 * does, through a TransactionWriter.
 */
public class TransactionResults {
	public final AgentTransactionTree root = new AgentTransactionTree();
	public final Map<String, EndUserTransaction> endUserTrees = new HashMap<>();

	public AgentTransactionTree add(AgentTransactionTree parent, String name, TransactionType type, String policy, long count, long time) {
		AgentTransactionTree node = parent.getOrCreateChild(new AgentTransactionTree(name, type, policy));
		node.addCount(count);
		node.addTime(time);
		return node;
	}

	public static PayloadEntry payload(int type, String description, long count, long time) {
		return new PayloadEntry().init(type, description, count, time, null);
	}

	public void store(StatementFactory store, VM vm, long slot) {
		TransactionResult result = new TransactionResult(root, new AgentTransactionTree(), endUserTrees, 60000);
		TransactionWriter.Storage storage = new TransactionWriter.Storage() {
			@Override
			public VM getVm() {
				return vm;
			}

			@Override
			public HistoryStore getHistoryStore() {
				return null;
			}
		};
		TransactionWriter.Source source = new TransactionWriter.Source() {
			@Override
			public TransactionWriter.Config getConfig() {
				return () -> () -> 0L;
			}

			@Override
			public TransactionWriter.Storage getStorage() {
				return storage;
			}
		};
		new TransactionWriter(store, source, vm, vm.getParentId(), slot, null).write(result);
	}
}
