/*
 * Pairs a probe with a CallRecord built for the given name and tagged with the given id. Depth
 * starts at 0 and is the only mutable part, set by the caller through setDepth.
 */
package com.torrenex.agent.base.control.call;

import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.probe.ProbeContext;

/**
 * A call of a scripted probe that is in progress: its record and its nesting depth.
 */
public class ActiveCall {
    private final ProbeContext probe;
    private final CallRecord record;
    private final int id;
    private int depth;

    public ActiveCall(ProbeContext probe, String name, int id) {
        this.probe = probe;
        this.id = id;
        this.record = new CallRecord(probe, name);
        // The record carries the same id as this call, so getId and the record's probe id agree.
        this.record.setProbeId(id);
    }

    public ProbeContext getProbe() {
        return probe;
    }

    public CallRecord getRecord() {
        return record;
    }

    public int getId() {
        return id;
    }

    public int getDepth() {
        return depth;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }
}
