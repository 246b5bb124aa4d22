package com.torrenex.sampling.store;

import com.torrenex.agent.message.TransactionResult;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.HistoryStore;

/**
 * Stores the transaction results of one agent connection: each result is written for its VM and
 * slot in one database action (StoreTransactionsTask).
 */
public class TransactionWriter {
	final StatementFactory store;
	final Source tree;
	final VM vm;
	final long group;
	final long time;
	final TransactionInfo transactionInfo;

	/**
	 * @param group the id of the VM's group
	 * @param time the start of the slot the results belong to
	 */
	public TransactionWriter(StatementFactory store, Source tree, VM vm, long group, long time, TransactionInfo transactionInfo) {
		this.store = store;
		this.tree = tree;
		this.vm = vm;
		this.group = group;
		this.time = time;
		this.transactionInfo = transactionInfo;
	}

	/**
	 * Writes the result unless the store is disabled; failures are logged by the store.
	 */
	public void write(TransactionResult result) {
		if (store.isEnabled()) {
			store.run(new StoreTransactionsTask(this, "could not store transactions of " + vm, result));
		}
	}

	/**
	 * The connection's view of the VM: its recording config and its storage.
	 */
	public interface Source {
		Config getConfig();

		Storage getStorage();
	}

	public interface Config {
		RecordingConfig getRecordingConfig();
	}

	public interface RecordingConfig {
		/**
		 * The time below which calls are not recorded.
		 */
		long getThreshold();
	}

	public interface Storage {
		VM getVm();

		/**
		 * null when the VM keeps no history.
		 */
		HistoryStore getHistoryStore();
	}
}
