package com.torrenex.history;

import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.storage.codec.AggregatedTransactionTree;

import java.util.Collection;

/**
 * The history kept for a VM: the recorder of its transaction data and the checker of its
 * triggers, which receive every stored transaction result.
 */
public abstract class HistoryStore {
	public abstract Recorder getRecorder();

	public abstract Checker getChecker();

	public interface Recorder {
		void record(TransactionInfo info, VM vm, AggregatedTransactionTree transactions, AggregatedTransactionTree backtraces,
				Collection<EndUserTransaction> endUserTransactions, long time, long group, long sampleInfo, StatementFactory store);
	}

	public interface Checker {
		void check(AggregatedTransactionTree transactions, AggregatedTransactionTree backtraces, StatementFactory.Notifier notifier, long time, long now, VM vm);
	}
}
