package com.torrenex.history;

import com.torrenex.core.sampling.SampleFrequency;
import com.torrenex.core.history.tracking.TelemetryTracker.TrackerMode;
import com.torrenex.core.threshold.ValueSample;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.recording.transactions.TransactionRecorder;
import com.torrenex.recording.transactions.TriggerRegistry;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.storage.codec.AggregatedTransactionTree;

import java.util.Set;

/**
 * The history kept for a VM or group: the recorder of its transaction data and the checker of its
 * triggers, which receive every stored transaction result, its live telemetry and its triggers.
 * The history of a VM hands what its triggers see on to the history of the group above it
 * (getDelegate).
 */
public abstract class HistoryStore {
	public abstract TransactionRecorder getRecorder();

	/**
	 * Where the recorder stores the sessions of this history.
	 */
	public abstract SessionStore getStore();

	/**
	 * Whether the recorder has seen enough VMs (its own VMs, or the histories below a group) to
	 * store its data without waiting for the next timestamp.
	 */
	public abstract boolean shouldFlush(Set<VM> vms, Set<VmIdentifier> vmIdentifiers);

	/**
	 * Called when the recorder has stored the data of the slot at `time` (`offset` in ns).
	 */
	public abstract void recordSample(long offset, long time, SampleFrequency frequency);

	public abstract void updateSamplingWindow(long time, long offset);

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

	public interface SessionStore {
		void storeSessions(TransactionTree transactions, TransactionTree sessions, long time, long offset, int avg);
	}

	public interface Checker {
		void check(AggregatedTransactionTree transactions, AggregatedTransactionTree backtraces, StatementFactory.Notifier notifier, long time, long now, VM vm);
	}
}
