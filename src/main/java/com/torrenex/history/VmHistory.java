/*
 * Holds per-VM telemetry history: one TelemetryTracker per telemetry id, a rolling average of
 * threshold values, and the threshold states for this VM. Samples enter through recordSample or
 * updateFamily, which write to trackers and can feed notifyThresholds; matching thresholds produce
 * ValueSamples that applySample records. Readers such as resolveIds, collectSeries and
 * fillSparkLines take snapshots of the trackers. Every access to the trackers map and the cached
 * id list happens under the lock on trackers, and thresholdStates is swapped as a whole under its
 * own lock. Subclasses supply fetch.
 */
package com.torrenex.history;

import com.torrenex.server.vm.VmRegistry;
import com.torrenex.core.sampling.OptimizableTable;
import com.torrenex.core.sampling.SampleFrequency;
import com.torrenex.core.threshold.ThresholdState;
import com.torrenex.core.threshold.ValueSample;
import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.SparkLineData;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.core.history.stats.RollingAverage;
import com.torrenex.core.history.tracking.SampleBuffer;
import com.torrenex.core.history.tracking.SparkLineQuery;
import com.torrenex.core.history.tracking.TelemetryTracker;
import com.torrenex.core.history.tracking.TelemetryTracker.TrackerMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

public abstract class VmHistory {

	/**
	 * Callback pair used by resolveIds: selectIds maps a sorted id list to a key, and pushValues
	 * later receives that key together with one value per id, in the same order.
	 */
	public interface Resolver {
		Integer selectIds(List<TelemetryIdentifier> ids);

		void pushValues(Integer selectIds, VM vm, long[] values);
	}

	public interface ValueConsumer {
		void onVmValue(VM vm, long value);
	}

	private static final TelemetryIdentifier connectionsId = new TelemetryIdentifier(
			Telemetry.CONNECTIONS.getMainId(), "");

	protected final HistoryStore store;

	protected final VmRegistry context;

	protected final VM vm;

	private final RollingAverage average = new RollingAverage();

	protected final Map<TelemetryIdentifier, TelemetryTracker> trackers = new HashMap<TelemetryIdentifier, TelemetryTracker>();

	/**
	 * Key returned by the resolver for trackedIds. Null means the list must be rebuilt, which
	 * happens whenever a non-sparkline tracker is added or the trackers are cleared.
	 */
	protected Integer cachedIds;

	private List<TelemetryIdentifier> trackedIds = new ArrayList<TelemetryIdentifier>();

	@GuardedBy("idToThresholdHandler")
	private final Map<TelemetryIdentifier, ThresholdState> thresholdStates = new HashMap<TelemetryIdentifier, ThresholdState>();

	public VmHistory(VmRegistry context, HistoryStore store, VM vm) {
		this.context = context;
		this.store = store;
		this.vm = vm;
	}

	public VM getVm() {
		return vm;
	}

	public VmRegistry getContext() {
		return context;
	}

	/**
	 * Caller's connection count is recorded only when the connections family is the one being
	 * updated. After that, each tracker in the family advances to clock. Thresholds are evaluated
	 * on those values only for a newly added VM.
	 */
	protected void updateFamily(final int connections, final long clock,
			final long sampleTime, final OptimizableTable family,
			boolean addedVm) {
		synchronized (trackers) {
			if (connections > 0
					&& family == OptimizableTable.forMainId(connectionsId.getMainId())) {
				getTracker(connectionsId, TrackerMode.BOTH).record(connections,
						false);
			}
			for (Map.Entry<TelemetryIdentifier, TelemetryTracker> entry : trackers
					.entrySet()) {
				if (OptimizableTable.forMainId(entry.getKey().getMainId()) == family) {
					long val = entry.getValue().update(clock);
					if (addedVm) {
						notifyThresholds(clock, sampleTime, val,
								entry.getKey());
					}
				}
			}
		}
	}

	protected void applySample(long clock, long sampleTime, ValueSample val) {
		context.getThresholdRecorder().record(vm, clock, val.getValue());
		average.add(sampleTime, val.getValue());
	}

	public RollingAverage getAverage() {
		return average;
	}

	protected void clearTrackers() {
		synchronized (trackers) {
			trackers.clear();
			cachedIds = null;
			trackedIds.clear();
		}
	}

	/**
	 * Builds the new map without holding any lock and swaps it in at the end, so notifyThresholds
	 * never sees a half-built set. Disabled thresholds and thresholds with a null id part are
	 * skipped, and thresholds that share an id are merged into one ThresholdState.
	 */
	public void setThresholds(List<Threshold> thresholds) {
		Map<TelemetryIdentifier, ThresholdState> newMap = new HashMap<TelemetryIdentifier, ThresholdState>();
		for (Threshold threshold : thresholds) {
			if (threshold.isEnabled()) {
				if (threshold.getTelemetryIdentifier() != null && threshold
						.getTelemetryIdentifier().getMainId() != null && threshold
								.getTelemetryIdentifier().getSubId() != null) {
					long lastSampled = context
							.getThresholdRecorder()
							.getLastRecordedTime(new ThresholdIdentifier(
									threshold.getTelemetryIdentifier(),
									threshold.getCustomName().getUsedValue()),
									getVm());
					// Long.MIN_VALUE means never recorded and is kept as is. Any other value is a
					// wall-clock millisecond time moved onto the nanoTime scale: a value 2000 ms
					// old becomes nanoTime minus 2,000,000,000.
					if (lastSampled > Long.MIN_VALUE) {
						lastSampled = System.nanoTime()
								- ((System.currentTimeMillis() - lastSampled) * 1000 * 1000);
					}
					ThresholdState thresholdState = newMap.get(threshold
							.getTelemetryIdentifier());
					if (thresholdState == null) {
						TelemetryType type = context.getTelemetryTypes().getType(threshold.getTelemetryIdentifier());
						thresholdState = new ThresholdState(threshold, type,
								lastSampled);
						newMap.put(threshold.getTelemetryIdentifier(),
								thresholdState);
					}
					else {
						thresholdState.addThreshold(threshold, lastSampled);
					}

				}
			}
		}
		synchronized (thresholdStates) {
			thresholdStates.clear();
			thresholdStates.putAll(newMap);
		}
	}

	public void recordSample(long clock, long sampleTime,
			TelemetryIdentifier id, long i, boolean add, boolean interval,
			TrackerMode mode) {
		synchronized (trackers) {
			getTracker(id, mode).record(i, interval);
		}
		// Persisting is optional: without a store, or with add false, only the in-memory tracker
		// gets the value.
		if (add && store != null) {
			store.storeSample(clock, sampleTime, id, i, add, interval,
					mode);
		}
	}

	protected void notifyThresholds(final long clock, long sampleTime, long i,
			TelemetryIdentifier id) {
		ThresholdState entry;
		synchronized (thresholdStates) {
			entry = thresholdStates.get(id);
		}
		if (entry != null) {
			// A null or empty result means no threshold value to record; each returned sample goes
			// through applySample, which subclasses can extend.
			List<ValueSample> vals = entry.evaluate(clock, i);
			if (vals != null) {
				for (ValueSample val : vals) {
					applySample(clock, sampleTime, val);
				}
			}
		}
	}

	/**
	 * Does no locking of its own; callers must already hold the lock on trackers, as updateFamily
	 * and recordSample do.
	 */
	public TelemetryTracker getTracker(TelemetryIdentifier id, TrackerMode mode) {
		TelemetryTracker tracker = trackers.get(id);
		if (tracker == null) {
			OptimizableTable family = OptimizableTable.forMainId(id.getMainId());

			tracker = new TelemetryTracker(family, mode);
			trackers.put(id, tracker);
			// Sparkline-only trackers do not invalidate the cached resolver key, so creating one
			// leaves trackedIds unchanged.
			if (mode != TrackerMode.SPARKLINE_ONLY) {
				cachedIds = null;
			}
		}
		return tracker;
	}

	/**
	 * Rebuilds the sorted id list only after it has been invalidated, then pushes one value per
	 * id. Returns false when the resolver gives no key for the list.
	 */
	public boolean resolveIds(Resolver resolver, OptimizableTable family) {
		synchronized (trackers) {
			if (cachedIds == null) {
				trackedIds = new ArrayList<TelemetryIdentifier>();
				for (Map.Entry<TelemetryIdentifier, TelemetryTracker> entry : trackers
						.entrySet()) {
					if (entry.getValue().getBuffer() != null) {
						trackedIds.add(entry.getKey());
					}
				}
				Collections.sort(trackedIds);
				cachedIds = resolver.selectIds(trackedIds);
			}
			if (cachedIds != null) {
				long[] values = new long[trackedIds.size()];
				int i = 0;
				for (TelemetryIdentifier id : trackedIds) {
					TelemetryTracker tracker = trackers.get(id);
					if (tracker == null) {
						values[i++] = Long.MIN_VALUE;
					}
					else {
						OptimizableTable idFamily = OptimizableTable.forMainId(id
								.getMainId());
						// Reads back a number of samples scaled to the requested family: with a
						// family interval of 10 and an id interval of 2, getLatest(5) is used.
						values[i++] = tracker.getBuffer()
								.getLatest(family.getInterval() / idFamily.getInterval());
					}
				}

				resolver.pushValues(cachedIds, vm, values);
				return true;
			}
		}
		return false;
	}

	/**
	 * Fills result with one array per sub id of mainId, oldest sample first, using Long.MIN_VALUE
	 * for slots with no data. Returns true if any matching buffer holds more than skip samples.
	 */
	public boolean collectSeries(String mainId,
			Map<String, long[]> result, int size, int skip) {
		long now = System.nanoTime();
		boolean available = false;
		synchronized (trackers) {
			for (Map.Entry<TelemetryIdentifier, TelemetryTracker> entry : trackers
					.entrySet()) {
				TelemetryTracker tracker = entry.getValue();
				if (entry.getKey().getMainId().equals(mainId)
						&& tracker.getBuffer() != null) {

					long[] arr = new long[size];
					Arrays.fill(arr, Long.MIN_VALUE);
					SampleBuffer buffer = tracker.getBuffer();

					// slot count that can actually be provided at the
					// current time
					int availableTimelineSlots = size;
					// For sparse trackers, each update interval missed since the last update
					// removes a trailing slot, and those slots stay at Long.MIN_VALUE. Example:
					// size 10, skip 0, write index 12, and 3 intervals missed gives 8 slots, so
					// buffer indices 4 to 11 fill arr[0..7].
					if (tracker.getFrequency() == SampleFrequency.SPARSE) {
						int skipped = (int) ((now - tracker.getLastUpdateTime()) / 1000 / 1000 / tracker.getFrequency()
								.getIntervalMillis());
						if (skipped > 1) {
							availableTimelineSlots -= skipped - 1;
						}
					}

					if (buffer.getFilledCount() > skip) {
						available = true;
					}

					int pos = (buffer.getWriteIndex() - skip)
							- availableTimelineSlots;
					int tlIndex = 0;
					for (int i = pos; i < pos + availableTimelineSlots; ++i) {
						// When the buffer holds fewer samples than requested, negative indices are
						// skipped, so the missing leading slots keep Long.MIN_VALUE.
						if (i >= 0) {
							arr[tlIndex] = buffer.get(i);
						}
						tlIndex++;
					}
					result.put(entry.getKey().getSubId(), arr);
				}
			}
		}
		return available;
	}

	public HistoryStore getStore() {
		return store;
	}

	protected void fillSparkLines(SparkLineRange range,
			Collection<TelemetryType> telemetryTypes,
			long currentTime, VmDataHolder result, FrequencyUnit unit) {
		SparkLineQuery.SparkLineResult sparkLine;
		SparkLineData sparkLineData;
		synchronized (trackers) {

			for (TelemetryType type : telemetryTypes) {
				TelemetryTracker tracker = trackers.get(type
						.getTelemetryIdentifier());
				// Types with no tracker still get an empty entry, so the holder has one entry for
				// every requested type.
				if (tracker != null) {
					sparkLine = tracker
							.querySparkLine(range, currentTime);
					sparkLineData = new SparkLineData(type, unit,
							range, sparkLine.getValues(), sparkLine.getMinimum(),
							sparkLine.getMaximum());
				}
				else {
					sparkLineData = new SparkLineData(type, unit,
							range);
				}
				result.addSparkLineData(type, sparkLineData);
			}
		}
	}

	public abstract VmDataHolder fetch(final VmFilter filter,
			final SparkLineRange range,
			Collection<TelemetryType> telemetryTypes,
			long currentTime, long currentClock, FrequencyUnit unit);

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Two histories are equal only if they are the same concrete class and track an equal VM,
		// so a live and a non-live history of one VM never match.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		VmHistory that = (VmHistory) o;
		if (!vm.equals(that.vm)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		return vm.hashCode();
	}
}
