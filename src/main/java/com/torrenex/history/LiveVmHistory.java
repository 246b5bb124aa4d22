/*
 * Tracks one VM's live telemetry and adds a connection lifecycle on top of the shared tracker and
 * threshold logic in VmHistory. A history starts uninitialized; initialize marks it connected and
 * stores its display settings, and reset returns it to the uninitialized state and reports this to
 * the store. The flags initialized, recording and flagged are read and written under the instance
 * lock. Reads such as reportValue, resolveIds and fetch check initialized first, and each sample
 * recorded here is also checked against the configured thresholds.
 */
package com.torrenex.history;

import com.torrenex.server.vm.VmRegistry;
import com.torrenex.core.sampling.OptimizableTable;
import com.torrenex.core.threshold.ValueSample;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.core.history.tracking.TelemetryTracker;
import com.torrenex.core.history.tracking.TelemetryTracker.TrackerMode;

import java.util.Collection;

public class LiveVmHistory extends VmHistory {

	/**
	 * Defaults to true, so a history that gets initialized without an explicit setting counts as
	 * recording.
	 */
	private boolean recording = true;

	/**
	 * A System.nanoTime() timestamp, compared by isExpired and fetch to decide whether an
	 * uninitialized VM is still worth reporting.
	 */
	private long lastSampleTime = System.nanoTime();

	private boolean initialized = false;

	private boolean flagged = false;

	private String description = "";

	private int frequencyIndex;

	// starts far in the past
	private volatile long lastTouch = System.nanoTime() - 4320000000000000L;

	public LiveVmHistory(VmRegistry context, HistoryStore store, VM vm) {
		super(context, store, vm);
		this.lastSampleTime = System.nanoTime();
	}

	public LiveVmHistory(VmRegistry context, HistoryStore store, VM vm,
			long sampleTime) {
		super(context, store, vm);
		this.lastSampleTime = sampleTime;

	}

	/**
	 * Adds 1 to the connections series only while the history is initialized and recording, and
	 * returns that count so callers can total connections across VMs. Thresholds are not evaluated
	 * on this path, because addedVm is false.
	 */
	public int recordFamily(long clock, long sampleTime,
			OptimizableTable family) {
		int connections = isActive() ? 1 : 0;
		updateFamily(connections, clock, sampleTime, family, false);
		return connections;
	}

	/**
	 * An initialized history never expires; otherwise the nanosecond gap since the last sample is
	 * turned into milliseconds and compared with the fixed limit.
	 */
	public boolean isExpired(long sampleTime) {
		return !initialized
				&& (sampleTime - lastSampleTime) / 1000 / 1000 > 90000000L;

	}

	protected synchronized void initialize(long sampleTime, boolean flagged,
			boolean recording, String description, int frequency) {
		this.description = description;
		this.frequencyIndex = frequency;
		this.initialized = true;
		this.lastSampleTime = sampleTime;
		this.recording = recording;
		this.flagged = flagged;
	}

	/**
	 * Leaves recording unchanged, so after a later initialize call the value passed in takes
	 * effect.
	 */
	protected synchronized void reset(long sampleTime) {
		this.lastSampleTime = sampleTime;
		this.initialized = false;
		this.flagged = false;
		store.handleReset(this);
	}

	public synchronized void setRecording(boolean recording) {
		this.recording = recording;
	}

	public synchronized boolean isActive() {
		return initialized && recording;
	}

	public long getLastTouch() {
		return lastTouch;
	}

	public void setLastTouch(long lastTouch) {
		this.lastTouch = lastTouch;
	}

	@Override
	public void applySample(long clock, long sampleTime, ValueSample val) {
		super.applySample(clock, sampleTime, val);
		// Runs after the superclass has recorded the threshold value and updated the rolling
		// average, so the listener sees state that already includes this sample.
		store.getSampleListener()
				.onSample(clock, sampleTime, val, vm, context);
	}

	@Override
	public void recordSample(long clock, long sampleTime,
			TelemetryIdentifier id, long i, boolean add, boolean interval,
			TrackerMode mode) {

		super.recordSample(clock, sampleTime, id, i, add, interval, mode);

		// The raw value goes to the threshold check after the tracker and store have it;
		// thresholds with no state for this id are skipped inside notifyThresholds.
		notifyThresholds(clock, sampleTime, i, id);

	}

	/**
	 * Reports nothing for an uninitialized VM or an id with no tracker. The connections series
	 * always reports 1 for a connected VM, without reading any buffer.
	 */
	public void reportValue(TelemetryIdentifier id, ValueConsumer mainHandler) {
		boolean init;
		synchronized (this) {
			init = initialized;
		}
		if (init) {
			long l = 0;
			boolean r = false;
			if (id.getMainId().equals(Telemetry.CONNECTIONS.getMainId())) {
				l = 1;
				r = true;
			}
			else {
				// The tracker map is shared with the sampling paths, so the lookup and the buffer
				// read happen under its lock.
				synchronized (trackers) {
					TelemetryTracker tracker = trackers.get(id);
					if (tracker != null) {
						l = tracker.getBuffer().getLatest(1);
						r = true;
					}
				}
			}
			if (r) {
				mainHandler.onVmValue(vm, l);
			}

		}
	}

	@Override
	public boolean resolveIds(Resolver resolver, OptimizableTable family) {
		boolean init;
		synchronized (this) {
			init = initialized;
		}
		if (init) {
			return super.resolveIds(resolver, family);
		}
		else {
			return false;
		}
	}

	@Override
	public VmDataHolder fetch(VmFilter filter, SparkLineRange range,
			Collection<TelemetryType> telemetryTypes, long currentTime,
			long currentClock, FrequencyUnit unit) {
		VmDataHolder result = null;
		synchronized (this) {
			long timeDiff = (currentTime - lastSampleTime) / 1000 / 1000;

			// An uninitialized VM is dropped when only connected VMs are wanted or when its last
			// sample is older than the spark line range. For example, a 5,000,000,000 ns gap gives
			// timeDiff 5000, and the holder gets currentClock - 5000 as its time.
			if (!initialized && (filter == VmFilter.CONNECTED
					|| timeDiff > range.getRangeInterval().getMillis())) {
				return null;
			}
			result = new VmDataHolder(vm, this.initialized, this.recording,
					this.flagged, currentClock - timeDiff, range,
					unit, description, frequencyIndex);
		}
		// Called outside the instance lock; fillSparkLines takes the tracker lock on its own.
		fillSparkLines(range, telemetryTypes, currentTime, result, unit);
		return result;
	}

	public long getLastSampleTime() {
		return lastSampleTime;
	}

	public void setLastSampleTime(long lastSampleTime) {
		this.lastSampleTime = lastSampleTime;
	}

	public String getDescription() {
		return description;
	}

	public int getFrequencyIndex() {
		return frequencyIndex;
	}

}
