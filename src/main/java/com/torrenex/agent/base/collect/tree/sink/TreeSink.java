package com.torrenex.agent.base.collect.tree.sink;

/**
 * Collects the distinct values (VM ids, slot times) seen while trees are recorded or read.
 */
public interface TreeSink {
	void record(long value);

	/**
	 * The values recorded so far, in ascending order.
	 */
	long[] getTimes();

	void clear();
}
