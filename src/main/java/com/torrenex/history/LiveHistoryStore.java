package com.torrenex.history;

import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.core.history.tracking.TelemetryTracker.TrackerMode;
import com.torrenex.core.sampling.SampleFrequency;
import com.torrenex.core.sampling.OptimizableTable;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.recording.transactions.TransactionRecorder;
import com.torrenex.recording.transactions.TriggerRegistry;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.server.vm.VmRegistry;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * The history of one VM or group while the server runs: its live telemetry history, the recorder
 * of its transaction data and its triggers. Telemetry is kept in memory only.
 */
public class LiveHistoryStore extends HistoryStore {
	private final VM vm;
	private final HistoryStore delegate;
	private final VmRegistry vmRegistry;
	private final LiveVmHistory history;
	private final TriggerRegistry triggers = new TriggerRegistry(this);
	private final Map<VM, LiveHistoryStore> all;
	private final StatementFactory statements;
	private final TransactionRecorder recorder;

	/**
	 * @param all the histories of all VMs and groups, for the values of the VMs below a group
	 */
	public LiveHistoryStore(VM vm, HistoryStore delegate, VmRegistry vmRegistry, Map<VM, LiveHistoryStore> all,
			StatementFactory statements, SamplingSettings settings) {
		this.vm = vm;
		this.delegate = delegate;
		this.vmRegistry = vmRegistry;
		this.all = all;
		this.history = new LiveVmHistory(vmRegistry, this, vm);
		this.statements = statements;
		this.recorder = new TransactionRecorder(this, statements, settings);
	}

	public LiveVmHistory getHistory() {
		return history;
	}

	/**
	 * Starts the history of a VM whose agent has connected, unless it runs already.
	 */
	public void start(long sampleTime) {
		if (!history.isActive()) {
			history.initialize(sampleTime, false, true, "", 0);
		}
	}

	/**
	 * Records a value reported for the VM at this moment; the first value starts the history.
	 */
	public void record(TelemetryIdentifier id, long value, boolean interval) {
		long sampleTime = System.nanoTime();
		start(sampleTime);
		history.recordSample(System.currentTimeMillis(), sampleTime, id, value, false, interval, TrackerMode.BOTH);
	}

	/**
	 * Closes the current sample interval of the VM's telemetries.
	 *
	 * @return 1 if the VM is connected and recording, else 0
	 */
	public int sample(long clock, long sampleTime) {
		int connections = history.recordFamily(clock, sampleTime, OptimizableTable.TELEMETRY);
		history.setLastSampleTime(sampleTime);
		return connections;
	}

	/**
	 * The VM's history starts over (its agent disconnected).
	 */
	public void reset() {
		history.reset(System.nanoTime());
	}

	@Override
	public TransactionRecorder getRecorder() {
		return recorder;
	}

	@Override
	public SessionStore getStore() {
		return (transactions, sessions, time, offset, avg) -> statements.storeSessions(transactions, sessions, time, offset, avg, vm);
	}

	/**
	 * A VM's history stores as soon as its VM has reported; a group's once every history directly
	 * below it has handed its data on.
	 */
	@Override
	public boolean shouldFlush(Set<VM> vms, Set<VmIdentifier> vmIdentifiers) {
		if (!vm.isGroupNode()) {
			return vms.contains(vm);
		}
		for (LiveHistoryStore store : all.values()) {
			if (store.delegate == this && !vmIdentifiers.contains(store.vm.getUnqualifiedIdentifier())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void recordSample(long offset, long time, SampleFrequency frequency) {
		// the live history keeps its telemetry samples only; the transaction data is in the store
	}

	@Override
	public void updateSamplingWindow(long time, long offset) {
		// the live history has no stored sampling window
	}

	@Override
	public Checker getChecker() {
		return (transactions, backtraces, notifier, time, now, vm) -> triggers.recordTree(transactions,
				backtraces.getChildCount() > 0 ? backtraces : null, vmRegistry, time, now, vm);
	}

	@Override
	public VM getVm() {
		return vm;
	}

	@Override
	public HistoryStore getDelegate() {
		return delegate;
	}

	@Override
	public TriggerRegistry getTriggers() {
		return triggers;
	}

	@Override
	public void collectValues(TelemetryIdentifier id, VmHistory.ValueConsumer consumer) {
		Collection<LiveHistoryStore> stores = all.values();
		for (LiveHistoryStore store : stores) {
			if (store == this || (vm.isGroupNode() && isBelow(store))) {
				store.history.reportValue(id, consumer);
			}
		}
	}

	private boolean isBelow(LiveHistoryStore store) {
		for (HistoryStore parent = store.delegate; parent != null; parent = parent.getDelegate()) {
			if (parent == this) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void storeSample(long clock, long sampleTime, TelemetryIdentifier id, long value, boolean add, boolean interval, TrackerMode mode) {
		// the live history is the only place telemetry is kept
	}

	@Override
	public void handleReset(LiveVmHistory history) {
		// the samples are kept: the history is only marked not initialized (LiveVmHistory.reset)
	}

	@Override
	public SampleListener getSampleListener() {
		return (clock, sampleTime, sample, vm, context) -> triggers.recordEvent(clock, sampleTime, sample, vm, context);
	}
}
