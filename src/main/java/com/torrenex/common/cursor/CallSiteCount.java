/*
 * Totals start at zero and add sums into them, so repeated adds for one call site accumulate while
 * the id stays fixed.
 */
package com.torrenex.common.cursor;

import com.torrenex.agent.base.snapshot.SpanContext;

import java.io.Serializable;

/**
 * Calls and time that arrived through one call site.
 */
public class CallSiteCount implements Serializable {
	private final SpanContext id;
	private long count;
	private long time;

	public CallSiteCount(SpanContext id) {
		this.id = id;
	}

	public void add(long count, long time) {
		this.count += count;
		this.time += time;
	}

	public SpanContext getId() {
		return id;
	}

	public long getCount() {
		return count;
	}

	public long getTime() {
		return time;
	}
}
