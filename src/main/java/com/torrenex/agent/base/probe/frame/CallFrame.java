package com.torrenex.agent.base.probe.frame;

import com.torrenex.agent.base.api.probe.model.Marker;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.snapshot.Sample;

/**
 * An open enter or exit frame of a probe: the mode (1 enter, 2 exit, 10 + n typed enter), the
 * sample of the target, the record or name it belongs to, and the value of an exit.
 */
public class CallFrame implements Marker {
    private final int mode;
    private Sample sample;
    private CallRecord record;
    private String name;
    private Object value;
    private ProbeContext context;
    private long startTime;

    public CallFrame(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }

    public Sample getSample() {
        return sample;
    }

    public void setSample(Sample sample) {
        this.sample = sample;
    }

    public CallFrame withRecord(CallRecord record) {
        this.record = record;
        return this;
    }

    public CallRecord getRecord() {
        return record;
    }

    public CallFrame withName(ProbeContext context, String name) {
        this.context = context;
        this.name = name;
        return this;
    }

    public String getName() {
        return name;
    }

    public CallFrame withValue(ProbeContext context, Object value) {
        this.context = context;
        this.value = value;
        return this;
    }

    public Object getValue() {
        return value;
    }

    public ProbeContext getContext() {
        return context;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
}
