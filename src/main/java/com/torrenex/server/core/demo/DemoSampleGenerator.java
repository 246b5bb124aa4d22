package com.torrenex.server.core.demo;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.VmPayloadEntry;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.common.util.TimeBucket.TimeUnit2;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Fixed demo sample data built once. It holds five cursors with call trees and spans, transaction
 * names per source, and a 30-day hourly histogram.
 */
public class DemoSampleGenerator {
	
	private DemoDataSource dataSource;
	/**
	 * Insertion order is newest first. getFirstCursor and getAdjacentCursor depend on this order.
	 */
	private LinkedHashMap<SampleCursor, SampleData> samples = Maps.newLinkedHashMap();
	private Map<SampleTransactionNameSource, Set<TransactionInfo>> transactionsBySource = Maps.newHashMap();
	private SampleHistogramData histogram;

	public DemoSampleGenerator(DemoDataSource dataSource) {
		this.dataSource = dataSource;
		initialize();
	}

	private void initialize() {
		long now = dataSource.getCurrentTime();
		// Five samples, ten minutes apart
		for (int i = 0; i < 5; i++) {
			// i = 0..4 gives now - 10 min down to now - 50 min, so the newest cursor is inserted
			// first.
			SampleCursor cursor = new SampleCursorImpl(now - (i + 1) * TransactionTreeInterval.TEN_MINUTE.getTimeExtent(), true);
			SampleData sample = new SampleData(createCallTree(i), createSpans(i));
			samples.put(cursor, sample);
		}
		Set<TransactionInfo> transactions = Sets.newHashSet();
		transactions.add(new TransactionInfo("Request 1", TransactionType.WEB));
		transactions.add(new TransactionInfo("Request 2", TransactionType.WEB));
		transactions.add(new TransactionInfo("Request 3", TransactionType.WEB));
		// Each source receives its own copy of the growing set. LAST_HOUR gets 3 names, LAST_DAY 6
		// and SAMPLED 9.
		transactionsBySource.put(SampleTransactionNameSource.LAST_HOUR, Sets.newHashSet(transactions));
		transactions.add(new TransactionInfo("Request 4", TransactionType.WEB));
		transactions.add(new TransactionInfo("Request 5", TransactionType.WEB));
		transactions.add(new TransactionInfo("Request 6", TransactionType.WEB));
		transactionsBySource.put(SampleTransactionNameSource.LAST_DAY, Sets.newHashSet(transactions));
		transactions.add(new TransactionInfo("Request 7", TransactionType.WEB));
		transactions.add(new TransactionInfo("Request 8", TransactionType.WEB));
		transactions.add(new TransactionInfo("Request 9", TransactionType.WEB));
		transactionsBySource.put(SampleTransactionNameSource.SAMPLED, Sets.newHashSet(transactions));
		histogram = new SampleHistogramData(TimeUnit2.HOUR);
		List<com.torrenex.data.sampling.SampleHistogramData.Entry> entries = histogram.getEntries();
		long endTime = dataSource.getCurrentTime();
		Random random = dataSource.getRandom();
		// 30 × 24 = 720 one-hour buckets, each with a random value in 0..29.
		for (long startTime = endTime - 30L * 24 * 60 * 60 * 1000; startTime < endTime; startTime += 60 * 60 * 1000) {
			entries.add(new SampleHistogramData.Entry(startTime, startTime + 60*60*1000, random.nextInt(30)));
		}
	}

	private Collection<VmPayloadEntry> createSpans(int count) {
		List<VmPayloadEntry> spans = Lists.newArrayList();
		for (int i = 0; i < 4; i++) {
			String description = "JDBC server " + (1 + (i%2));
			String server = i < 2 ? "Other server" : null;
			String vmName = dataSource.getVmName(i);
			// For sample 0 and i = 1 the count argument is 10000 × 1 × 2 × 1000 = 20,000,000. The
			// avg argument falls from 10 to 7 across the loop.
			VmPayloadEntry span = createSpan(-1, vmName, 10000 * (count + 1) * (i + 1) * 1000L, 10 - i, description, server);
			spans.add(span);
		}
		for (int i = 0; i < 4; i++) {
			String description = "[Search] name" + i;
			String server = i < 2 ? "Other server" : null;
			String tradeOff = "";
			spans.add(createSpan(-3, description, 10000 * (count + 1) * (i + 1) * 1000L, 10 - i, tradeOff, server));
		}
		for (int i = 0; i < 4; i++) {
			String description = "select Customer c where c.name=:name and c.type=" + i;
			long count2 = 10000 * (count + 1) * (i + 1);
			String server = i < 2 ? "Other server" : null;
			VmPayloadEntry span = createSpan(-14, description, count2 * 1000, 10 - i, "", server);
			VmPayloadEntry nested;
			// The nested spans get 80% and 10% of the parent's count2. For example, count2 = 20000
			// gives 16000 × 1000 and 2000 × 1000.
			nested = createSpan(-1, "SELECT * from CUSTOMER where CUSTOMER.NAME=$1", (long) (0.8 * count2) * 1000, 10 - i, "", null);
			span.aggregate(nested);
			nested = createSpan(-1, "SELECT lastId() from CUSTOMER", (long) (0.1 * count2) * 1000, 10 - i, "", null);
			span.aggregate(nested);
			spans.add(span);
		}
		return spans;
	}
	
	private VmPayloadEntry createSpan(int type, String description, long count, long avg, String vmName, String trimOff) {
		VmPayloadEntry span = new VmPayloadEntry();
		span.init(type, description, count, avg, vmName);
		span.setVm(trimOff);
		return span;
	}

	private SamplingTreeNode createCallTree(int sampleIndex) {
		SamplingTreeNode root = new SamplingTreeNode();
		// Only sample index 1 gets the extra root child and the nested remote-VM subtrees.
		if (sampleIndex == 1) {
			addChildNode(root, ".policy_detection", null, 2, 1);
		}
		addCallSubtree(root, sampleIndex, 1);
		addCallSubtree(root, sampleIndex, 2);
		addCallSubtree(root, sampleIndex, 3);
		return root;
	}
	
	private void addCallSubtree(SamplingTreeNode root, int sampleNumber, int callNumber) {
		SamplingTreeNode nodeA = addChildNode(root, "ClassA", "method " + callNumber, sampleNumber, callNumber);
		SamplingTreeNode nodeB = addChildNode(nodeA, "ClassB", "method" + callNumber, sampleNumber, callNumber);
		if (sampleNumber == 1) {
			SamplingTreeNode vm = addChildNode(nodeB, ".remote_vm", "Another VM", 2, callNumber);
			// The nested subtree uses sample number 2, so the sampleNumber == 1 branch cannot
			// recurse again.
			addCallSubtree(vm, 2, callNumber);
		}
		addChildNode(nodeA, "ClassC", "method" + callNumber, sampleNumber, callNumber);
		addChildNode(nodeB, "ClassA", "otherMethod", callNumber, callNumber);
	}

	private SamplingTreeNode addChildNode(SamplingTreeNode parent, String clazz, String method, int sampleNumber, int callNumber) {
		SamplingTreeNode child = new SamplingTreeNode(parent, clazz, method, 0);
		parent.add(child);
		// Integer arithmetic gives 100 × minute extent × callNumber / (sampleNumber + 1). For
		// example, callNumber 3 and sampleNumber 1 give 150 minute extents.
		child.addTimeUpward(100L * TransactionTreeInterval.MINUTE.getTimeExtent() * callNumber / (sampleNumber + 1));
		return child;
	}
	
	public Set<TransactionInfo> getTransactionInfos(SampleTransactionNameSource source) {
		// Returns the stored set itself, or null for a source without an entry.
		return transactionsBySource.get(source);
	}
	
	public SamplingTreeNode getCallTree(long from, long until) {
		// The range length in whole days selects the tree. Ranges under one day give index 0, and
		// exactly one day gives index 1, which includes the remote-VM subtrees.
		int days = (int) ((until - from) / (24L*60*60*1000));
		return createCallTree(days);
	}
	
	public SampleHistogramData getHistogram() {
		return histogram;
	}
	
	public SampleCursor getFirstCursor() {
		// The first inserted cursor is the newest one.
		return samples.keySet().iterator().next();
	}
	
	public SampleCursor getAdjacentCursor(SampleCursor currentCursor, CursorDirection direction) {
		// Reversed, the list runs oldest to newest. The bounds checks below match an offset of +1
		// for NEXT and -1 for PREVIOUS, and an unknown cursor yields null in both cases.
		List<SampleCursor> cursors = Lists.newArrayList(samples.keySet());
		Collections.reverse(cursors);
		int index = cursors.indexOf(currentCursor);
		switch (direction) {
		case NEXT:
			if (index < 0 || index == cursors.size() - 1) {
				return null;
			}
			break;
		case PREVIOUS:
			if (index <= 0) {
				return null;
			}
			break;
		default:
			break;
		}
		return cursors.get(index + direction.getOffset());
	}
	
	public SampleData getSampleData(SampleCursor cursor) {
		return samples.get(cursor);
	}

	private static class SampleCursorImpl implements SampleCursor {
		
		private long time;
		private boolean dataAvailable;
		
		public SampleCursorImpl(long time, boolean dataAvailable) {
			this.time = time;
			this.dataAvailable = dataAvailable;
		}

		@Override
		public boolean isDataAvailable() {
			return dataAvailable;
		}

		@Override
		public long getTime() {
			return time;
		}
		
		@Override
		public boolean equals(Object o) {
			// Equality uses only the time and ignores dataAvailable. Any cursor of this class with
			// the same time finds the stored sample.
			if (this == o) {
				return true;
			}
			if (o == null || getClass() != o.getClass()) {
				return false;
			}
			SampleCursorImpl that = (SampleCursorImpl) o;
			if (time != that.time) {
				return false;
			}
			return true;
		}
		
		@Override
		public int hashCode() {
			// Folds the 64-bit time into an int, the same way Long.hashCode does.
			return (int)(time ^ (time >>> 32));
		}
	}
	
}
