package com.torrenex.agent.base.control.snapshot;

import com.torrenex.agent.base.control.record.CallRecord;

/**
 * Marks where a probe's call record was ended, so it can be restored later.
 */
public class ProbeMarker {
    private final CallRecord record;

    public ProbeMarker(CallRecord record) {
        this.record = record;
    }

    public CallRecord getRecord() {
        return record;
    }
}
