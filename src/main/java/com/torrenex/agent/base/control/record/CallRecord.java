package com.torrenex.agent.base.control.record;

import com.torrenex.agent.base.api.probe.interceptor.Entry;
import com.torrenex.agent.base.control.NameEntry;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.probe.ProbeContext;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One recorded call (or group of equal calls) of a probe: its name entry, count, timing, the
 * stack info the native side filled in, and nested calls. Records with the same probe id and
 * name are equal, so the per-thread caches merge them.
 */
public class CallRecord implements Entry, Cloneable {
    protected NameEntry entry;
    public int count = 1;
    private int probeId;
    private CallRecord parent;
    private List<CallRecord> children;
    private long startTime;
    private long elapsedMicros;
    private long[] entryInfo;
    private long[] exitInfo;
    private boolean stopped;

    public CallRecord() {
    }

    public CallRecord(NameEntry entry) {
        this.entry = entry;
    }

    public CallRecord(ProbeContext context, String name) {
        this(ProbeControl.entryFor((Object) name));
        if (context != null) {
            this.probeId = context.getPayloadId();
        }
    }

    public NameEntry getEntry() {
        return entry;
    }

    public void setEntry(NameEntry entry) {
        this.entry = entry;
    }

    public int getId() {
        return entry == null ? 0 : entry.getId();
    }

    public int getType() {
        return probeId;
    }

    public int getProbeId() {
        return probeId;
    }

    public void setProbeId(int probeId) {
        this.probeId = probeId;
    }

    /**
     * The key of the shared call histories: the probe id.
     */
    public int getHash() {
        return probeId;
    }

    public int getCount() {
        return count;
    }

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getElapsedMicros() {
        return elapsedMicros;
    }

    /**
     * The name of the record's entry, as payloads describe the call.
     */
    public String getDescription() {
        return entry == null ? null : entry.getName();
    }

    /**
     * The elapsed time in microseconds.
     */
    public long getTime() {
        return elapsedMicros;
    }

    public void setElapsedMicros(long elapsedMicros) {
        this.elapsedMicros = elapsedMicros;
    }

    public long[] getEntryInfo() {
        return entryInfo;
    }

    public void setEntryInfo(long[] info) {
        this.entryInfo = info == null ? null : info.clone();
    }

    public long[] getExitInfo() {
        return exitInfo;
    }

    public void setExitInfo(long[] info) {
        this.exitInfo = info == null ? null : info.clone();
    }

    public CallRecord getParent() {
        return parent;
    }

    public void setParent(CallRecord parent) {
        this.parent = parent;
    }

    public Collection<CallRecord> getChildren() {
        return children == null ? Collections.<CallRecord>emptyList() : children;
    }

    public void addChild(CallRecord child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        child.setParent(this);
        children.add(child);
    }

    public int size() {
        return children == null ? 0 : children.size();
    }

    /**
     * Replaces the name entry by the one registered under the same name.
     */
    public void resolveNames(Map<String, NameEntry> names) {
        if (entry != null) {
            NameEntry resolved = names.get(entry.getName());
            if (resolved != null) {
                entry = resolved;
            }
        }
        if (children != null) {
            for (CallRecord child : children) {
                child.resolveNames(names);
            }
        }
    }

    /**
     * Adds the count and time of an equal record.
     */
    public void mergeFrom(CallRecord other) {
        count += other.count;
        elapsedMicros += other.elapsedMicros;
    }

    public void merge(CallRecord other) {
        mergeFrom(other);
    }

    /**
     * Adds the time of a later part of the same call.
     */
    public void accumulate(CallRecord other) {
        elapsedMicros += other.elapsedMicros;
    }

    /**
     * Takes over the values of another record.
     */
    public void takeFrom(CallRecord other) {
        entry = other.entry;
        count = other.count;
        probeId = other.probeId;
        startTime = other.startTime;
        elapsedMicros = other.elapsedMicros;
        entryInfo = other.entryInfo;
        exitInfo = other.exitInfo;
    }

    public void writeTo(DataOutput out) throws IOException {
        writeTo(out, false);
    }

    public void writeTo(DataOutput out, boolean withChildren) throws IOException {
        out.writeInt(getId());
        out.writeInt(probeId);
        out.writeInt(count);
        out.writeLong(elapsedMicros);
        if (withChildren) {
            out.writeInt(size());
            for (CallRecord child : getChildren()) {
                child.writeTo(out, true);
            }
        }
    }

    @Override
    public Object clone() {
        try {
            CallRecord copy = (CallRecord) super.clone();
            copy.children = children == null ? null : new ArrayList<>(children);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        CallRecord other = (CallRecord) o;
        return probeId == other.probeId && getId() == other.getId();
    }

    @Override
    public int hashCode() {
        return probeId * 31 + getId();
    }

    @Override
    public String toString() {
        return String.valueOf(entry) + " x" + count;
    }

    private int limit = Integer.MAX_VALUE;

    /**
     * Sets the time of the record: the start nanoTime while the call runs, the elapsed
     * microseconds after the recorder finished it.
     */
    public void setTime(long time) {
        this.elapsedMicros = time;
    }

    /**
     * The most nested records kept below this one.
     */
    public int getLimit() {
        return limit;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }
}
