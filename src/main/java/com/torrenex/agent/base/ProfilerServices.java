/*
 * Interface through which the agent's basic services are reached; ids looked up by measure name or
 * SpanContext plus an index are the ones setValue accepts.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.snapshot.SpanContext;

/**
 * Basic services of the agent.
 */
public interface ProfilerServices {
    void flush();

    ProbeControl.Ticket createEntry(String module, String id, boolean forced);

    long lookupId(String measure, int index);

    long lookupIdFor(SpanContext context, int index);

    boolean setValue(long id, Object value);
}
