package com.torrenex.history;

import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.core.history.tracking.TelemetryTracker.TrackerMode;
import com.torrenex.core.threshold.ValueSample;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.recording.transactions.TriggerRegistry;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.storage.codec.AggregatedTransactionTree;

import java.util.Collection;

/**
 * The history kept for a VM or group: the recorder of its transaction data and the checker of its
 * triggers, which receive every stored transaction result, its live telemetry and its triggers.
 * The history of a VM hands what its triggers see on to the history of the group above it
 * (getDelegate).
 */
public abstract class HistoryStore {
	public abstract Recorder getRecorder();

	public abstract Checker getChecker();

	public abstract VM getVm();

	/**
	 * The same as getVm.
	 */
	public VM getAgent() {
		return getVm();
	}

	/**
	 * @return the history of the group above, null for the root group
	 */
	public abstract HistoryStore getDelegate();

	public abstract TriggerRegistry getTriggers();

	/**
	 * Hands the latest value of a telemetry of every VM this history covers to the consumer.
	 */
	public abstract void collectValues(TelemetryIdentifier id, VmHistory.ValueConsumer consumer);

	/**
	 * Keeps a sample of a VM's telemetry beyond its live history.
	 */
	public abstract void storeSample(long clock, long sampleTime, TelemetryIdentifier id, long value, boolean add, boolean interval, TrackerMode mode);

	/**
	 * Called when a VM's live history starts over.
	 */
	public abstract void handleReset(LiveVmHistory history);

	public abstract SampleListener getSampleListener();

	/**
	 * Receives the threshold violations of the VMs.
	 */
	public interface SampleListener {
		void onSample(long clock, long sampleTime, ValueSample sample, VM vm, VmRegistry context);
	}

	public interface Recorder {
		void record(TransactionInfo info, VM vm, AggregatedTransactionTree transactions, AggregatedTransactionTree backtraces,
				Collection<EndUserTransaction> endUserTransactions, long time, long group, long sampleInfo, StatementFactory store);
	}

	public interface Checker {
		void check(AggregatedTransactionTree transactions, AggregatedTransactionTree backtraces, StatementFactory.Notifier notifier, long time, long now, VM vm);
	}
}
