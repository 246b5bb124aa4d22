package com.torrenex.common.cursor;

import com.torrenex.agent.base.snapshot.SpanContext;

import java.util.Collection;

/**
 * A cursor that shows only the subtrees below a set of spans.
 */
public class CallTreeCursor extends ScopedCursor {
	private final Collection<SpanContext> spans;

	public CallTreeCursor(ScopedCursor cursor, Collection<SpanContext> spans) {
		super(cursor);
		this.spans = spans;
	}

	@Override
	public ScopedCursor copy() {
		return new CallTreeCursor(this, spans);
	}

	public Collection<SpanContext> getSpans() {
		return spans;
	}
}
