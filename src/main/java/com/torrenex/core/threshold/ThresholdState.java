/*
 * Keeps the thresholds of one telemetry in a list next to a parallel list of last violation times.
 * Index i of both lists belongs to the same threshold, so evaluate can stamp a violation time at
 * the threshold's position.
 */
package com.torrenex.core.threshold;

import com.torrenex.data.config.thresholds.Threshold;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.ThresholdIdentifier;

import java.util.ArrayList;
import java.util.List;

/**
 * The thresholds of one telemetry and the time each was last violated (nanoTime base,
 * Long.MIN_VALUE for never).
 */
public class ThresholdState {
	private final TelemetryType type;
	private final List<Threshold> thresholds = new ArrayList<Threshold>();
	private final List<Long> lastViolations = new ArrayList<Long>();

	public ThresholdState(Threshold threshold, TelemetryType type, long lastSampled) {
		this.type = type;
		addThreshold(threshold, lastSampled);
	}

	/**
	 * The only method that grows the lists, and it appends to both, so they always have the same
	 * length.
	 */
	public synchronized void addThreshold(Threshold threshold, long lastSampled) {
		thresholds.add(threshold);
		lastViolations.add(lastSampled);
	}

	/**
	 * @return one sample per threshold the value violates, null if it violates none
	 */
	public synchronized List<ValueSample> evaluate(long clock, long value) {
		List<ValueSample> samples = null;
		for (int i = 0; i < thresholds.size(); i++) {
			Threshold threshold = thresholds.get(i);
			Long upper = threshold.getUpperBound();
			Long lower = threshold.getLowerBound();
			// Bounds are strict: with an upper bound of 100, the value 100 passes and 101
			// violates. When both bounds are crossed, the sample counts as above.
			boolean above = upper != null && value > upper;
			if (above || (lower != null && value < lower)) {
				if (samples == null) {
					samples = new ArrayList<ValueSample>(1);
				}
				samples.add(new ValueSample(new ThresholdIdentifier(threshold.getTelemetryIdentifier(), threshold.getCustomName().getUsedValue()),
						type, value, above));
				// Stamped with System.nanoTime, not with the clock argument.
				lastViolations.set(i, System.nanoTime());
			}
		}
		return samples;
	}
}
