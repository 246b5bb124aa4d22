package com.torrenex.core.history.tracking;

import java.util.Arrays;

/**
 * A ring of the latest samples of a telemetry, one per sample interval. Indexes count every
 * sample ever written; Long.MIN_VALUE is a gap (no value in that interval, or overwritten).
 */
public class SampleBuffer {
	private final long[] values;
	private int writeIndex;

	public SampleBuffer(int capacity) {
		values = new long[capacity];
		Arrays.fill(values, Long.MIN_VALUE);
	}

	public synchronized void add(long value) {
		values[writeIndex % values.length] = value;
		writeIndex++;
	}

	/**
	 * @return the index the next sample gets, which is the number of samples written so far
	 */
	public synchronized int getWriteIndex() {
		return writeIndex;
	}

	public synchronized int getFilledCount() {
		return Math.min(writeIndex, values.length);
	}

	/**
	 * @return Long.MIN_VALUE for an index not written yet or no longer held
	 */
	public synchronized long get(int index) {
		if (index < 0 || index >= writeIndex || index < writeIndex - values.length) {
			return Long.MIN_VALUE;
		}
		return values[index % values.length];
	}

	/**
	 * @return the average of the values among the latest count samples, Long.MIN_VALUE if they are
	 * all gaps
	 */
	public synchronized long getLatest(int count) {
		long sum = 0;
		int found = 0;
		for (int i = writeIndex - Math.max(1, count); i < writeIndex; i++) {
			long value = get(i);
			if (value != Long.MIN_VALUE) {
				sum += value;
				found++;
			}
		}
		return found == 0 ? Long.MIN_VALUE : sum / found;
	}
}
