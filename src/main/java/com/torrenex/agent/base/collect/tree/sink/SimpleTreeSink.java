/*
 * Values go into a sorted set under the instance lock, so duplicates collapse and getTimes comes
 * out ascending.
 */
package com.torrenex.agent.base.collect.tree.sink;

import java.util.TreeSet;

public class SimpleTreeSink implements TreeSink {
	private final TreeSet<Long> values = new TreeSet<>();

	@Override
	public synchronized void record(long value) {
		values.add(value);
	}

	@Override
	public synchronized long[] getTimes() {
		// The array is sized inside the same lock, so a concurrent record cannot overrun it.
		long[] times = new long[values.size()];
		int i = 0;
		for (Long value : values) {
			times[i++] = value;
		}
		return times;
	}

	@Override
	public synchronized void clear() {
		values.clear();
	}
}
