/*
 * Collects the payload hotspots of one probe type on top of the cursor-based transaction view.
 * Each primary entry sums the count and time of the payloads it is given and keeps secondary
 * entries merged by description. It also owns its own backtrace tree. The constructor counts the
 * first payload, add counts later ones, and addSecondary accepts a reused scratch entry. The
 * superclass keeps the context data, extra values and interval percentages.
 */
package com.torrenex.data.transactions;

import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.common.cursor.ContextTransactionData;
import com.torrenex.common.cursor.ScopedCursor;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The payloads of one probe type, summed over the transactions, each with the backtrace of the
 * transactions that produced it.
 */
public class ProbeHotspots extends TransactionData {
	private final List<PrimaryEntry> entries;
	private final int probeType;

	public ProbeHotspots(List<PrimaryEntry> entries, int probeType, Map<TransactionTree, ContextTransactionData> contextData, ScopedCursor cursor,
			long[] extraValues, int minIntervalPercentage, int maxIntervalPercentage, boolean shortPolicyType) {
		super(contextData, cursor, extraValues, minIntervalPercentage, maxIntervalPercentage, shortPolicyType);
		this.entries = entries;
		this.probeType = probeType;
	}

	public List<PrimaryEntry> getEntries() {
		return entries;
	}

	public int getProbeType() {
		return probeType;
	}

	public static class PrimaryEntry implements java.io.Serializable {
		private final String description;
		private final String server;
		private long count;
		private long time;
		private final Map<String, SecondaryEntry> secondaryEntries = new LinkedHashMap<>();
		private final TransactionTree backtraceTree = new TransactionTree();

		public PrimaryEntry(PayloadEntry payload) {
			this.description = payload.getDescription();
			this.server = payload.getServer();
			// The constructor counts the first payload itself, so callers use add only for further
			// payloads. Adding the first payload again would count it twice.
			add(payload);
		}

		public void add(PayloadEntry payload) {
			count += payload.getCount();
			time += payload.getTime();
		}

		/**
		 * The entry is copied, so one scratch entry can be passed for every detail.
		 */
		public void addSecondary(SecondaryEntry entry) {
			// Merges details by description. For example, two details "x" with count 2, time 10
			// and count 3, time 5 end up as one entry with count 5 and time 15. A null description
			// also works as a key in the LinkedHashMap.
			SecondaryEntry existing = secondaryEntries.get(entry.description);
			if (existing == null) {
				// A fresh entry is stored instead of the argument, because the caller may pass the
				// same scratch SecondaryEntry again with other values.
				existing = new SecondaryEntry();
				existing.description = entry.description;
				secondaryEntries.put(entry.description, existing);
			}
			existing.count += entry.count;
			existing.time += entry.time;
		}

		public TransactionTree getBacktraceTree() {
			return backtraceTree;
		}

		public String getDescription() {
			return description;
		}

		/**
		 * The description with the server it was reported for, if any.
		 */
		public String getFullDescription() {
			// For example, description "select" with server "db1" gives "select (db1)". Without a
			// server, the plain description is returned.
			return server == null ? description : description + " (" + server + ")";
		}

		public long getCount() {
			return count;
		}

		public long getTime() {
			return time;
		}

		public Collection<SecondaryEntry> getSecondaryEntries() {
			return secondaryEntries.values();
		}
	}

	public static class SecondaryEntry implements java.io.Serializable {
		private String description;
		private long count;
		private long time;

		public SecondaryEntry init(PayloadEntry payload) {
			this.description = payload.getDescription();
			this.count = payload.getCount();
			this.time = payload.getTime();
			return this;
		}

		public String getDescription() {
			return description;
		}

		public long getCount() {
			return count;
		}

		public long getTime() {
			return time;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof SecondaryEntry && Objects.equals(description, ((SecondaryEntry) o).description);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(description);
		}
	}
}
