package com.torrenex.data.transactions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The end-user transaction groups of a cursor's window, each with its call count and total
 * duration.
 */
public class EndUserData implements Serializable {
	private final List<Entry> entries = new ArrayList<>();

	public List<Entry> getEntries() {
		return entries;
	}

	public static class Entry implements Serializable {
		private final String name;
		private final long count;
		private final long duration;

		public Entry(String name, long count, long duration) {
			this.name = name;
			this.count = count;
			this.duration = duration;
		}

		public String getName() {
			return name;
		}

		public long getCount() {
			return count;
		}

		public long getDuration() {
			return duration;
		}
	}
}
