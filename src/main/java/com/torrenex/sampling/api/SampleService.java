/*
 * Guice injects SampleStore wherever this interface is requested, unless a module binds it
 * otherwise. Callers obtain a cursor from getCursor and can move it with nextCursor. They then
 * pass the cursor to getSampleData, getAverageSample or getHistogram to read from that position.
 */
package com.torrenex.sampling.api;

import com.google.inject.ImplementedBy;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.SampleStore;

import java.util.Set;

/**
 * The stored call-tree samples of transactions: navigation, single samples, the average tree,
 * the histogram and the sampled transaction names.
 */
@ImplementedBy(SampleStore.class)
public interface SampleService {
	SampleData getSampleData(SampleCursor cursor);

	SampleCursor nextCursor(SampleCursor cursor, CursorDirection direction);

	/**
	 * Picks the start cursor from the transaction, event type, VM, time and tree interval
	 * together.
	 */
	SampleCursor getCursor(TransactionInfo transaction, PolicyEventType eventType, VM vm, long time, TransactionTreeInterval interval);

	Set<TransactionInfo> getSampleNames(VM vm, long time, PolicyEventType eventType);

	/**
	 * The start and end bounds limit the averaged samples, besides the cursor.
	 */
	SamplingTreeNode getAverageSample(SampleCursor cursor, long start, long end);

	SampleHistogramData getHistogram(SampleCursor cursor);
}
