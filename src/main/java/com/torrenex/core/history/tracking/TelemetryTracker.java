package com.torrenex.core.history.tracking;

import com.torrenex.core.sampling.OptimizableTable;
import com.torrenex.core.sampling.SampleFrequency;
import com.torrenex.data.vmdata.SparkLineRange;

/**
 * Collects the values of one telemetry of a VM. Values recorded within a sample interval make up
 * the interval's sample (the last one, or their sum for interval counts); update closes the
 * interval, and an interval without a value becomes a gap.
 */
public class TelemetryTracker {
	/**
	 * BOTH keeps a sample buffer for series and stored values, SPARKLINE_ONLY is shown only as a
	 * spark line.
	 */
	public enum TrackerMode {
		BOTH, SPARKLINE_ONLY
	}

	/**
	 * One day of samples.
	 */
	private static final long CAPACITY_MILLIS = 24L * 60 * 60 * 1000;

	private final OptimizableTable family;
	private final TrackerMode mode;
	private final SampleBuffer buffer;
	private final SampleBuffer sparkLine;
	private long current = Long.MIN_VALUE;
	private long lastUpdateTime = System.nanoTime();

	public TelemetryTracker(OptimizableTable family, TrackerMode mode) {
		this.family = family;
		this.mode = mode;
		sparkLine = new SampleBuffer((int)(CAPACITY_MILLIS / family.getInterval()));
		buffer = mode == TrackerMode.BOTH ? sparkLine : null;
	}

	/**
	 * @param interval whether the value counts events of the interval, so that the values of one
	 *                 interval are added up
	 */
	public synchronized void record(long value, boolean interval) {
		if (interval && current != Long.MIN_VALUE) {
			current += value;
		} else {
			current = value;
		}
	}

	/**
	 * Closes the current interval.
	 *
	 * @return the interval's sample, Long.MIN_VALUE if no value came
	 */
	public synchronized long update(long clock) {
		long value = current;
		sparkLine.add(value);
		current = Long.MIN_VALUE;
		lastUpdateTime = System.nanoTime();
		return value;
	}

	/**
	 * @return null in mode SPARKLINE_ONLY
	 */
	public SampleBuffer getBuffer() {
		return buffer;
	}

	public SampleFrequency getFrequency() {
		return SampleFrequency.DEFAULT;
	}

	/**
	 * @return the nanoTime of the last update
	 */
	public synchronized long getLastUpdateTime() {
		return lastUpdateTime;
	}

	public SparkLineQuery.SparkLineResult querySparkLine(SparkLineRange range, long currentTime) {
		return SparkLineQuery.query(sparkLine, family.getInterval(), range);
	}
}
