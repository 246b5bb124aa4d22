/*
 * Wraps a copy of a ScopedCursor's fields together with call-site counts keyed by SpanContext and
 * a CursorMode. getMode returns the stored mode instead of the base class's fixed SINGLE.
 */
package com.torrenex.common.cursor;

import com.torrenex.agent.base.snapshot.SpanContext;

import java.util.Map;

/**
 * A cursor restricted to the calls that arrived through a set of call sites.
 */
public class ContextTransactionData extends ScopedCursor {
	private final Map<SpanContext, CallSiteCount> callSiteCounts;
	private final CursorMode mode;

	public ContextTransactionData(ScopedCursor cursor, Map<SpanContext, CallSiteCount> callSiteCounts, CursorMode mode) {
		super(cursor);
		this.callSiteCounts = callSiteCounts;
		this.mode = mode;
	}

	/**
	 * copy uses this constructor, so the copy gets its own ScopedCursor fields but shares the same
	 * map instance and mode.
	 */
	private ContextTransactionData(ContextTransactionData other) {
		this(other, other.callSiteCounts, other.mode);
	}

	@Override
	public ScopedCursor copy() {
		return new ContextTransactionData(this);
	}

	public Map<SpanContext, CallSiteCount> getCallSiteCounts() {
		return callSiteCounts;
	}

	@Override
	public CursorMode getMode() {
		return mode;
	}
}
