/*
 * Records the calls and statements of one probe target as payloads of the running transaction, and
 * keeps per-entry counters for periodic telemetry reads. Frame exits feed atomic counters, and
 * finished statements feed a scopeData array. fillTelemetry drains both into a read's values and
 * resets them, so each read covers only the time since the previous one. Two payload flags set in
 * the constructor decide recording, and start and finish time each call, leaving first a
 * nanosecond timestamp and then elapsed microseconds in the record.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.control.MetadataListener;
import com.torrenex.agent.base.control.TelemetryProvider;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.snapshot.SampleEntry;
import com.torrenex.agent.base.control.snapshot.SnapshotCollector;
import com.torrenex.agent.base.control.stack.StackFrame;
import com.torrenex.agent.base.control.tracking.HibernateProbe;
import com.torrenex.agent.base.control.tracking.WebServiceClientProbe;
import com.torrenex.agent.base.control.tracking.WebServiceProbe;
import com.torrenex.agent.base.control.tracking.hibernate.HibernateSessionProbe;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.recording.TransactionRecorder;
import com.torrenex.agent.transaction.TransactionContext;
import com.torrenex.agent.base.probe.ProbeStats;
import com.torrenex.agent.base.probe.frame.CallFrame;
import com.torrenex.agent.base.probe.snapshot.Sample;
import com.torrenex.agent.util.DebugLog;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicLongArray;

public class TelemetryProbe extends AbstractProbeRecorder {
    /**
     * One collector serves every call; both getCollector methods ignore their arguments.
     */
    private SnapshotCollector collector = new SnapshotCollector();
    private final ProbeStats stats = new ProbeStats();
    private boolean enabled = false;

    // for telemetry
    private long[] telemetryValues;
    /**
     * counts, sums and durations are indexed by a sample entry's index and sized to the reader's
     * entry count; they stay null while enabled is false.
     */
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

    public TelemetryProbe(Target g, ProbeReader reader, int telemetrySize, ProbeContext methodContext) {
        super(g, reader, methodContext);
        // Both payload flags start true only for the web service, web service client and the two
        // Hibernate probe types.
        if (g instanceof WebServiceProbe | g instanceof HibernateSessionProbe | g instanceof WebServiceClientProbe | g instanceof HibernateProbe) {
            payloadEnabled = true;
            fullEnabled = true;
        }
        // Counters exist only when the reader has telemetry with at least one entry.
        // telemetryValues is allocated only when g is a TelemetryProvider or TelemetrySource,
        // which is what the two casts in fillTelemetry rely on.
        if (reader != null && reader.hasTelemetry() && reader.getEntryCount() > 0) {
            if (reader.getValueCount() > 0 && (g instanceof TelemetryProvider || g instanceof TelemetrySource)) {
                telemetryValues = new long[reader.getValueCount()];
            }
            counts = new AtomicLongArray(reader.getEntryCount());
            durations = new AtomicLongArray(reader.getEntryCount());
            sums = new AtomicLongArray(reader.getEntryCount());
            enabled = true;
        }
    }

    /**
     * Nothing is counted unless telemetry and payloadEnabled are both on. Each sample entry listed
     * for the frame's depth then counts it: kind 3 counts the frame, kind 4 adds its value, and
     * kind 5 counts it and adds its duration for the mean computed in fillTelemetry.
     */
    public void onFrameExit(StackFrame frame, int scopeId) {
        if (!enabled || !payloadEnabled) {
            return;
        }
        // only frames at depth 10 or deeper have entries, looked up with an offset of 10
        int depth = frame.getDepth();
        if (depth >= 10 && cachedEntries != null) {
            List<SampleEntry> list = cachedEntries.get(depth - 10);
            if (list != null) {
                for (int i = 0; i < list.size(); i++) {
                    SampleEntry record = list.get(i);
                    if (record.getKind() == 3) {
                        counts.incrementAndGet(record.getIndex());
                    } else if (record.getKind() == 4) {
                        sums.addAndGet(record.getIndex(), frame.getValue());
                    } else if (record.getKind() == 5) {
                        counts.incrementAndGet(record.getIndex());
                        durations.addAndGet(record.getIndex(), frame.getDuration());
                    }
                }
            }
        }
    }

    /**
     * Writes a value for each sample entry with a non-negative index and resets what it reads.
     * Kind 1 takes the next pulled value, and kind 2, like a missing value, gives Long.MIN_VALUE
     * as no data. Kinds 3 and 4 give the count and the sum, kind 5 gives the mean duration, and
     * unknown kinds give 0.
     */
    public void fillTelemetry(long[] values, long[] scopeData) {
        if (!enabled || !payloadEnabled) {
            return;
        }
        if (telemetryValues != null) {
            if (target instanceof TelemetrySource) {
                ((TelemetrySource) target).fillTelemetry(scopeData, telemetryValues);
            } else {
                ((TelemetryProvider) target).fillTelemetryData(context, telemetryValues);
            }
        }
        int dataIndex = 0;
        List<SampleEntry> infos = metaData.getSampleEntries();
        for (int i = 0; i < infos.size(); i++) {
            SampleEntry spec = infos.get(i);
            int idx = spec.getIndex();
            if (idx > -1) {
                switch (spec.getKind()) {
                    case 1:
                        // dataIndex advances only over kind 1 entries, so the pulled values line
                        // up with those entries in order.
                        values[idx] = telemetryValues != null ? telemetryValues[dataIndex++] : Long.MIN_VALUE;
                        break;
                    case 2:
                        values[idx] = Long.MIN_VALUE;
                        break;
                    case 3:
                        values[idx] = counts.getAndSet(idx, 0);
                        break;
                    case 4:
                        values[idx] = sums.getAndSet(idx, 0);
                        break;
                    case 5:
                        // Durations are summed per entry, so the mean is the sum over the count: 4
                        // calls totalling 2,000,000 ns give 500,000. With no calls the value is
                        // Long.MIN_VALUE, so no division by zero occurs.
                        long count = counts.getAndSet(idx, 0);
                        long avg = durations.getAndSet(idx, 0);
                        if (count > 0) {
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

    public void recordPayload(ProfilerServices options, CallRecord sample) {
        recordPayloadWithLabel(options, sample, null, null);
    }

    public void recordPayloadWithPolicy(ProfilerServices options, CallRecord sample, TransactionRecorder.ActivationPolicy activationPolicy) {
        recordPayloadWithLabel(options, sample, null, activationPolicy);
    }

    private static final boolean debugEnabled = DebugLog.isEnabled(MetricCategory.PROBES, 20);
    /**
     * The counter exists only while debug logging is on, and it is touched only under that same
     * flag.
     */
    private static final AtomicLong payloadCounter = debugEnabled ? new AtomicLong() : null;

    public void recordPayloadWithLabel(ProfilerServices options, CallRecord sample, String description,
                                       TransactionRecorder.ActivationPolicy activationPolicy) {
        if (debugEnabled) {
            long payloadId = payloadCounter.incrementAndGet();
            DebugLog.log(MetricCategory.PROBES, 20, true, (Object) ("PAYLOAD " + payloadId + ": "
                    + sample.getDescription() + " [" + description + "], "
                    + payloadEnabled));
        }
        // Payloads reach the recorder when either flag is set, and the recorder receives both
        // flags and the label.
        if (payloadEnabled || fullEnabled) {
            TransactionRecorder registry = resolveListener(options);
            registry.recordPayload(sample, payloadEnabled, fullEnabled, description, activationPolicy);
        }
    }

    public SnapshotCollector getCollector(ProfilerServices options, Object arg, boolean serverInMethod, boolean parentPresent, boolean isError) {
        return collector;
    }

    private TransactionRecorder resolveListener(ProfilerServices options) {
        // A null options falls back to the agent's recorder; anything else must be a
        // TransactionRecorder.
        return options != null ? (TransactionRecorder) options : Agent.getInstance().getRecorder();
    }

    public SnapshotCollector getCallCollector(Object arg, Object obj, boolean serverInMethod, boolean isError) {
        return collector;
    }

    public boolean isRecording() {
        return shouldRecord(Agent.getInstance().getRecorder());
    }

    public boolean shouldRecord(TransactionRecorder registry) {
        // payloadEnabled alone is enough, while fullEnabled also needs the recorder's payload
        // recording to be active.
        return payloadEnabled || (fullEnabled && registry.isPayloadRecordingActive());
    }

    public boolean isExclusive() {
        return false;
    }

    public boolean isInherited() {
        return false;
    }

    public ProfilerServices getServices() {
        return Agent.getInstance().getRecorder();
    }

    public MetadataListener getMetadataListener() {
        return NOOP_LISTENER;
    }

    @Override
    public void handleFailure(Throwable throwable) throws Throwable {
        AgentLog.logError(throwable);
    }

    public Object convert(Object serialized) {
        return serialized;
    }

    @Override
    public void finish(CallRecord record) {
        // start left the start nanoTime in the record's time, and this replaces it with elapsed
        // microseconds. A call started at 5,000,000 ns and finished at 7,500,000 ns gives 2,500.
        record.setTime((System.nanoTime() - record.getTime()) / 1000);
    }

    public void start(CallRecord record) {
        long time = System.nanoTime();
        record.setTime(time);
        record.setStartTime(time);
        record.setLimit(Integer.MAX_VALUE);
    }

    public void prepare(CallRecord record) {
    }

    public void restart(CallRecord record) {
        // Restart and resume begin timing afresh and drop any time measured before.
        start(record);
    }

    public void resume(CallRecord record) {
        start(record);
    }

    public boolean isEnabled() {
        return true;
    }

    public void discard(CallRecord record) {
    }

    @Override
    public void release(Object arg) {
        // Drops the sample kept for this target object, if there is one.
        samples.remove(arg);
    }

    // the statements and operations of the probe's target, per transaction

    /** The statement data since the last telemetry read, in the slots of the target's updater. */
    private final long[] scopeData = new long[TransactionContext.DATA_SIZE];

    /**
     * Whether the calls of the thread with this transaction context are recorded: not while the
     * probe is disabled.
     */
    public boolean accepts(TransactionContext transactionContext) {
        return transactionContext != null && (context == null || !context.isDisabled());
    }

    public void record(Object transactionContext, com.torrenex.agent.base.control.calls.CallRecord bucket, TransactionContext.Updater updater) {
        recordQuery((TransactionContext) transactionContext, bucket, bucket.getName(), updater);
    }

    /**
     * Records one finished statement: as a payload of the running transaction if there is one and
     * payloads are recorded (then it counts as recorded), and into the data of the transaction and
     * of the next telemetry read.
     */
    public void recordQuery(TransactionContext transactionContext, com.torrenex.agent.base.control.calls.CallRecord bucket, String description,
                            TransactionContext.Updater updater) {
        TransactionContext.Transaction transaction = transactionContext.getCurrent();
        boolean recorded = false;
        if (transaction != null) {
            // A null options makes resolveListener use the agent's recorder.
            TransactionRecorder registry = resolveListener(null);
            if (shouldRecord(registry)) {
                // the payload is named as the statement's bucket (literals replaced unless kept)
                String text = bucket.getName() != null ? bucket.getName() : description;
                CallRecord record = new CallRecord(context, text);
                record.setTime(bucket.getMeasurement(com.torrenex.agent.base.control.calls.CallRecord.TIME));
                // The recorder's verdict goes to both updaters, so the transaction data and the
                // telemetry data agree on whether the statement became a payload.
                recorded = registry.recordPayload(record, payloadEnabled, fullEnabled, text, null);
            }
            // Transaction data is updated only while a transaction runs, whereas the telemetry
            // data below is updated regardless.
            updater.update(transaction.data, bucket, recorded);
        }
        // fillTelemetry copies and zeroes scopeData under the same lock. Without the lock, an
        // update could land between the copy and the fill and be lost.
        synchronized (scopeData) {
            updater.update(scopeData, bucket, recorded);
        }
    }

    /**
     * Fills the telemetry values of a read from the statement data since the previous read.
     */
    public void fillTelemetry(long[] values) {
        long[] data;
        synchronized (scopeData) {
            // The copy and the zeroing happen under one lock, so each update falls into exactly
            // one read.
            data = scopeData.clone();
            java.util.Arrays.fill(scopeData, 0);
        }
        fillTelemetry(values, data);
    }

    // AbstractProbeRecorder: calls of the probe's target become payloads of the running transaction

    @Override
    public void addEntryFor(ProfilerServices services, CallRecord o) {
        // Each way a record enters starts its timing; only addCall and complete turn a record into
        // a payload.
        start(o);
    }

    @Override
    public void addEntry(CallRecord o) {
        start(o);
    }

    @Override
    public void addEntry2(CallRecord o) {
        start(o);
    }

    @Override
    public void remove(CallRecord o) {
        discard(o);
    }

    @Override
    public void addCall(CallRecord o) {
        recordPayload(null, o);
    }

    @Override
    public void complete(CallRecord entry) {
        // finish must run before recordPayload, so the payload carries elapsed microseconds rather
        // than a raw start timestamp.
        finish(entry);
        recordPayload(null, entry);
    }

    /**
     * A frame of the probe is left: its record begins (enter) or ends (exit) as a payload, and the
     * frame counts into the telemetry lines of its mode (typed frames, 10 + sub type).
     */
    @Override
    public void leave(CallFrame frame, int mode) {
        if (frame == null) {
            return;
        }
        if (frame.getRecord() != null) {
            // Mode 2 ends the frame's record and records it as a payload; any other mode restarts
            // its timing.
            if (frame.getMode() == 2) {
                complete(frame.getRecord());
            } else {
                addEntry(frame.getRecord());
            }
        }
        Object value = frame.getValue();
        // A frame without a start time counts a duration of 0, and a non-numeric value counts as
        // 0.
        long duration = frame.getStartTime() != 0L ? System.nanoTime() - frame.getStartTime() : 0L;
        onFrameExit(new StackFrame(frame.getMode(), value instanceof Number ? ((Number) value).longValue() : 0L, duration), mode);
    }

    /** The samples of the target objects the probe's frames look up. */
    private final Map<Object, Sample> samples = Collections.synchronizedMap(new IdentityHashMap<Object, Sample>());

    @Override
    public Sample findFrameFor(ProfilerServices services, Object target, boolean add, boolean remove, boolean reserve) {
        // Reserving a sample creates it just as add does.
        return findFrame(target, null, add || reserve, remove);
    }

    /**
     * The sample of a target object; add creates it (described by the marker, else by the target),
     * remove takes it out.
     */
    @Override
    public Sample findFrame(Object target, Object marker, boolean add, boolean remove) {
        if (target == null) {
            return null;
        }
        // A synchronizedMap also locks on itself for its single calls, so holding its lock across
        // the lookup and the insert keeps two threads from creating two samples for one target.
        // Keys are compared by identity, so targets that are equal but distinct get separate
        // samples.
        synchronized (samples) {
            Sample s = remove ? samples.remove(target) : samples.get(target);
            if (s == null && add) {
                s = new Sample(marker != null ? marker : target.toString());
                samples.put(target, s);
            }
            return s;
        }
    }

    @Override
    public boolean isActive() {
        // The probe is active while telemetry counters exist or either payload flag is set.
        return enabled || payloadEnabled || fullEnabled;
    }

    @Override
    public boolean isCapturing() {
        return isRecording();
    }

    /**
     * Whether statement data waits for the next telemetry read.
     */
    @Override
    public boolean isFlushing() {
        synchronized (scopeData) {
            for (long value : scopeData) {
                if (value != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public ProbeStats getStats() {
        return stats;
    }

    @Override
    public Object describe(Object expData) {
        return metaData;
    }

    @Override
    public ProfilerServices getOptions() {
        return getServices();
    }

    public void setPayloadEnabled(boolean payloadEnabled) {
        this.payloadEnabled = payloadEnabled;
    }

    public void setFullEnabled(boolean fullEnabled) {
        this.fullEnabled = fullEnabled;
    }

}
