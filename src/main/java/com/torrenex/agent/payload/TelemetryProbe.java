package com.torrenex.agent.payload;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.api.instrument.spi.Probe;
import com.torrenex.agent.base.control.MetadataListener;
import com.torrenex.agent.base.control.TelemetryProvider;
import com.torrenex.agent.base.control.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder2;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.snapshot.SampleEntry;
import com.torrenex.agent.base.control.snapshot.SnapshotCollector;
import com.torrenex.agent.base.control.stack.StackFrame;
import com.torrenex.agent.base.control.tracking.HibernateProbe;
import com.torrenex.agent.base.control.tracking.WebServiceClientProbe;
import com.torrenex.agent.base.control.tracking.WebServiceProbe;
import com.torrenex.agent.base.control.tracking.hibernate.HibernateSessionProbe;
import com.torrenex.agent.base.log.category.MetricCategory;
import com.torrenex.agent.recording.TransactionRecorder;
import com.torrenex.agent.util.DebugLog;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

/**
 * Probe recorder that gathers per-entry counts, sums and average durations between telemetry
 * reads, and forwards payload records to the transaction recorder.
 */
public class TelemetryProbe extends ProbeRecorder2 {
    private SnapshotCollector collector = new SnapshotCollector();
    private boolean enabled = false;

    // for telemetry
    private long[] telemetryValues;
    private AtomicLongArray counts;
    private AtomicLongArray sums;
    private AtomicLongArray durations;
    // for payload recording
    private boolean payloadEnabled;
    private boolean fullEnabled;
    private static final MetadataListener NOOP_LISTENER = new MetadataListener() {
        @Override
        public void onClassMetadata(Class objectClass, String isSupported, String name, int metadataId) {
            // ignore
        }

        @Override
        public void onClassId(Class objectClass, int metadataId) {
        }
    };

    public TelemetryProbe(Probe g, ProbeReader reader, int telemetrySize, ProbeContext methodContext) {
        super(g, reader, methodContext);
        // These probe kinds always record payloads, both plain and full.
        if (g instanceof WebServiceProbe | g instanceof HibernateSessionProbe | g instanceof WebServiceClientProbe | g instanceof HibernateProbe) {
            payloadEnabled = true;
            fullEnabled = true;
        }
        // Counters exist only when the reader declares telemetry entries. Otherwise enabled stays
        // false and every telemetry method returns early.
        if (reader != null && reader.hasTelemetry() && reader.getEntryCount() > 0) {
            // Raw values are collected only if the target can supply them.
            if (reader.getValueCount() > 0 && (g instanceof TelemetryProvider || g instanceof TelemetrySource)) {
                telemetryValues = new long[reader.getValueCount()];
            }
            counts = new AtomicLongArray(reader.getEntryCount());
            durations = new AtomicLongArray(reader.getEntryCount());
            sums = new AtomicLongArray(reader.getEntryCount());
            enabled = true;
        }
    }

    @Override
    public void onFrameExit(StackFrame frame, int scopeId) {
        if (!enabled || !payloadEnabled) {
            return;
        }
        // only frames at depth 10 or deeper have entries, looked up with an offset of 10
        int depth = frame.getDepth();
        if (depth >= 10 && cachedEntries != null) {
            List<SampleEntry> list = cachedEntries.entriesAt(depth - 10);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    SampleEntry record = list.get(i);
                    // Kind 3 counts calls, kind 4 sums the frame value, and kind 5 counts calls
                    // and adds their duration for an average.
                    if (record.getKind() == 3) {
                        counts.incrementAndGet(record.getIndex());
                    } else if (record.getKind() == 4) {
                        sums.addAndGet(record.getIndex(), frame.getValue());
                    } else if (record.getKind() == 5) {
                        counts.incrementAndGet(record.getIndex());
                        durations.addAndGet(record.getIndex(), (int) frame.getDuration());
                    }
                }
            }
        }
    }

    public void fillTelemetry(long[] values, long[] scopeData) {
        if (!enabled || !payloadEnabled) {
            return;
        }
        if (telemetryValues != null) {
            // telemetryValues must be refreshed before the loop below copies them out.
            if (target instanceof TelemetrySource) {
                ((TelemetrySource) target).fillTelemetry(scopeData, telemetryValues);
            } else {
                ((TelemetryProvider) target).fillTelemetryData(context, telemetryValues);
            }
        }
        int dataIndex = 0;
        List<SampleEntry> infos = probeReader.getSampleEntries();
        for (int i = 0; i < infos.size(); i++) {
            SampleEntry spec = infos.get(i);
            int idx = spec.getIndex();
            if (idx > -1) {
                switch (spec.getKind()) {
                    case 1:
                        // Kind 1 entries take raw values in sequence, so their order must match
                        // the order of telemetryValues.
                        values[idx] = telemetryValues[dataIndex++];
                        break;
                    case 2:
                        // Long.MIN_VALUE marks a value that is not available.
                        values[idx] = Long.MIN_VALUE;
                        break;
                    case 3:
                        // getAndSet resets the counter, so each read covers only the time since
                        // the previous read.
                        values[idx] = counts.getAndSet(idx, 0);
                        break;
                    case 4:
                        values[idx] = sums.getAndSet(idx, 0);
                        break;
                    case 5:
                        long count = counts.getAndSet(idx, 0);
                        long avg = durations.getAndSet(idx, 0);
                        if (count > 0) {
                            // For example, 4 calls with 1000 total duration report 250. With no
                            // calls, the value is Long.MIN_VALUE instead of a division by zero.
                            values[idx] = avg / count;
                        } else {
                            values[idx] = Long.MIN_VALUE;
                        }
                        break;
                    default:
                        values[idx] = 0;
                        break;
                }
            }
        }

    }

    @Override
    public void recordPayload(ProfilerServices options, CallRecord sample) {
        recordPayloadWithLabel(options, sample, null, null);
    }

    public void recordPayloadWithPolicy(ProfilerServices options, CallRecord sample, TransactionRecorder.ActivationPolicy activationPolicy) {
        recordPayloadWithLabel(options, sample, null, activationPolicy);
    }

    /**
     * Evaluated once at class load. The counter exists only when debug logging is on.
     */
    private static final boolean debugEnabled = DebugLog.isEnabled(MetricCategory.PROBES, 20);
    private static final AtomicLong payloadCounter = debugEnabled ? new AtomicLong() : null;

    public void recordPayloadWithLabel(ProfilerServices options, CallRecord sample, String description,
                                       TransactionRecorder.ActivationPolicy activationPolicy) {
        if (debugEnabled) {
            long payloadId = payloadCounter.incrementAndGet();
            DebugLog.log(MetricCategory.PROBES, 20, true, (Object) ("PAYLOAD " + payloadId + ": "
                    + sample.getDescription() + " [" + description + "], "
                    + payloadEnabled));
        }
        // Forwards to the recorder only when at least one recording mode is on.
        if (payloadEnabled || fullEnabled) {
            TransactionRecorder registry = resolveListener(options);
            registry.recordPayload(sample, payloadEnabled, fullEnabled, description, activationPolicy);
        }
    }

    @Override
    public SnapshotCollector getCollector(ProfilerServices options, Object arg, boolean serverInMethod, boolean parentPresent, boolean isError) {
        return collector;
    }

    private TransactionRecorder resolveListener(ProfilerServices options) {
        // A non-null options must be a TransactionRecorder; null falls back to the agent's
        // recorder.
        return options != null ? (TransactionRecorder) options : Agent.getInstance().getRecorder();
    }

    @Override
    public SnapshotCollector getCallCollector(Object arg, Object obj, boolean serverInMethod, boolean isError) {
        return collector;
    }

    @Override
    public boolean isRecording() {
        return shouldRecord(Agent.getInstance().getRecorder());
    }

    public boolean shouldRecord(TransactionRecorder registry) {
        // Plain payload recording always applies; full recording applies only while the recorder
        // has payload recording active.
        return payloadEnabled || (fullEnabled && registry.isPayloadRecordingActive());
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

    @Override
    public boolean isInherited() {
        return false;
    }

    @Override
    public ProfilerServices getServices() {
        return Agent.getInstance().getRecorder();
    }

    @Override
    public MetadataListener getMetadataListener() {
        return NOOP_LISTENER;
    }

    @Override
    public void handleFailure(Throwable throwable) throws Throwable {
        AgentLog.logError(throwable);
    }

    @Override
    public Object convert(Object serialized) {
        return serialized;
    }

    @Override
    public void finish(CallRecord record) {
        // time still holds the start nanoTime here and is replaced by the elapsed microseconds.
        // For example, a start of 5,000,000 and an end of 7,500,000 give 2500.
        record.setTime((System.nanoTime() - record.getTime()) / 1000);
    }

    @Override
    public void start(CallRecord record) {
        // The same nanoTime goes into time and start time. finish later turns time into an elapsed
        // value.
        long time = System.nanoTime();
        record.setTime(time);
        record.setStartTime(time);
        record.setLimit(Integer.MAX_VALUE);
    }

    @Override
    public void prepare(CallRecord record) {
    }

    @Override
    public void restart(CallRecord record) {
        // Restart and resume start timing again from now.
        start(record);
    }

    @Override
    public void resume(CallRecord record) {
        start(record);
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void discard(CallRecord record) {
    }

    @Override
    public void release(Object arg) {
    }

    public void setPayloadEnabled(boolean payloadEnabled) {
        this.payloadEnabled = payloadEnabled;
    }

    public void setFullEnabled(boolean fullEnabled) {
        this.fullEnabled = fullEnabled;
    }

}
