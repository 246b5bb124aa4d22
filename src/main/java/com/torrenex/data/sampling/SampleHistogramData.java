/*
 * Holds a histogram of stored samples: the unit of the buckets, and one entry per bucket with its
 * start time, end time and sample count. Entries are added through the mutable list that
 * getEntries returns.
 */
package com.torrenex.data.sampling;

import com.torrenex.common.util.TimeBucket.TimeUnit2;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Number of stored samples per time bucket.
 */
public class SampleHistogramData implements Serializable {
	private final TimeUnit2 unit;
	/**
	 * Starts empty. The entries stay in the order the caller adds them.
	 */
	private final List<Entry> entries = new ArrayList<>();

	public SampleHistogramData(TimeUnit2 unit) {
		this.unit = unit;
	}

	public TimeUnit2 getUnit() {
		return unit;
	}

	public List<Entry> getEntries() {
		return entries;
	}

	public static class Entry implements Serializable {
		private final long startTime;
		private final long endTime;
		private final int count;

		public Entry(long startTime, long endTime, int count) {
			this.startTime = startTime;
			this.endTime = endTime;
			this.count = count;
		}

		public long getStartTime() {
			return startTime;
		}

		public long getEndTime() {
			return endTime;
		}

		public int getCount() {
			return count;
		}
	}
}
