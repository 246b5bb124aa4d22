package com.torrenex.agent.base.probe.record;

import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.probe.ProbeContext;

/**
 * A payload entry created through ProbeContext.createEntry: a call of a class with an optional
 * object.
 */
public class EntryRecord extends CallRecord {
    private final Object object;

    public EntryRecord(ProbeContext context, String className, Object object, int payloadId) {
        super(context, className);
        this.object = object;
        setProbeId(payloadId);
    }

    public Object getObject() {
        return object;
    }
}
