/*
 * Records the calls of one probe. addEntry opens a call on the current thread's stack with a
 * nanoTime start. complete or finish closes it: the call leaves that stack, has its timing
 * stopped, is added to the shared calls list unless already listed or at cap, and is reported to
 * ProbeControl. Target objects map by identity to Samples created on demand. The calls list, the
 * samples map and sampledValues are each guarded by their own monitor, and write, writeData and
 * visitEntries iterate over a copy taken under the lock. leave turns a CallFrame into one of these
 * paths.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.control.NameEntry;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.call.ActiveCall;
import com.torrenex.agent.base.control.event.ProbeEvent;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.control.snapshot.ExclusionSet;
import com.torrenex.agent.base.control.snapshot.PendingList;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.frame.CallFrame;
import com.torrenex.agent.base.probe.snapshot.ClassInfo;
import com.torrenex.agent.base.probe.snapshot.RecordTree;
import com.torrenex.agent.base.probe.snapshot.Sample;
import com.torrenex.agent.base.snapshot.NodeAccess;
import com.torrenex.agent.base.snapshot.NodeRef;
import com.torrenex.agent.base.snapshot.ProbeData;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.snapshot.SnapshotNode;
import com.torrenex.agent.base.util.collection.primitive.LongList;
import com.torrenex.agent.base.util.collections.EntryList;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The recorder of a probe: it keeps the calls (payload records) the probe's target reports, the
 * samples of target objects, per-probe options and a sampled value history, and writes them to
 * the snapshot stream.
 */
public class ProbeRecorder extends AbstractProbeRecorder {
    /**
     * Static and volatile, so one value is shared by all recorders and a set is seen by other
     * threads.
     */
    private static volatile int hotspotPayloadCap = 50;
    private static volatile boolean retainStack;

    /**
     * Written as the first int of the header and stamped onto the records that leave builds.
     */
    private final int payloadId;
    /**
     * The wrapper locks single calls only, so size-then-add and iteration lock on calls
     * explicitly.
     */
    private final List<CallRecord> calls = Collections.synchronizedList(new ArrayList<CallRecord>());
    /**
     * Identity keys: two equal but distinct target objects get separate samples.
     */
    private final Map<Object, Sample> samples = Collections.synchronizedMap(new IdentityHashMap<Object, Sample>());
    /**
     * Per-thread stack of opened calls: addEntry pushes, and close or remove takes the record out
     * again on the calling thread.
     */
    private final ThreadLocal<ArrayDeque<CallRecord>> open = ThreadLocal.withInitial(ArrayDeque::new);
    private final ProbeStats stats = new ProbeStats();
    /**
     * One call count per sample or updateSampling call, appended under its own lock.
     */
    private final LongList sampledValues = new LongList();
    /**
     * updateData fills it; getData returns an entry only when it is a NodeAccess, else null.
     */
    private final Map<Object, Object> data;

    protected EntryList sampleList = new EntryList();
    protected RecordTree recordTree = new RecordTree();
    protected IntKeyedRegistry<Sample> sampleMap = new HashObjectMap<>();
    protected int recordCount;
    protected Object extraInfo;
    protected List<ClassInfo> classInfos = new ArrayList<>();

    private boolean eventOptions;
    private boolean telemetryOptions;
    private boolean hotspotOptions;
    private boolean controlOptions;
    private volatile boolean enabled = true;
    private volatile boolean annotate;
    private volatile boolean changed;
    private volatile boolean flushing;
    /**
     * Upper bound on kept calls; setCap turns zero or a negative into no limit.
     */
    private volatile int cap = Integer.MAX_VALUE;
    private String name;

    public ProbeRecorder(Target target, ProbeReader metaData, int payloadId, ProbeContext context) {
        // The default data store is a ConcurrentHashMap, which rejects null keys and values.
        this(target, metaData, payloadId, context, new ConcurrentHashMap<Object, Object>());
    }

    public ProbeRecorder(Target target, ProbeReader metaData, int payloadId, ProbeContext context, Map data) {
        super(target, metaData, context);
        this.payloadId = payloadId;
        this.data = data;
        // The cap is read from ProbeControl once, here; later changes reach this recorder only
        // through setCap.
        setCap(ProbeControl.getEventCap());
    }

    /**
     * Where a write happens: the encoder of the state, the ticket of the write and the sizes of the
     * written records.
     */
    public static class Context {
        private final Map<Object, Integer> encoder;
        private final ProbeControl.Ticket ticket;
        private final LongList size = new LongList();

        public Context(Map<Object, Integer> encoder) {
            this.encoder = encoder;
            // The ticket number is the encoder's size plus one, or 0 without an encoder; e.g. an
            // encoder with 3 entries gives 4.
            this.ticket = new ProbeControl.Ticket(encoder == null ? 0 : encoder.size() + 1, System.currentTimeMillis());
        }

        public ProbeControl.Ticket getTicket() {
            return ticket;
        }

        public LongList getSize() {
            return size;
        }

        public Map<Object, Integer> getEncoder() {
            return encoder;
        }
    }

    /**
     * Position of probe-specific data in a snapshot.
     */
    public static class Location {
        public final int index;

        public Location(int index) {
            this.index = index;
        }
    }

    public interface EntryVisitor {
        void visit(CallRecord record);
    }

    public static void setHotspotPayloadCap(int value) {
        hotspotPayloadCap = value;
    }

    public static int getHotspotPayloadCap() {
        return hotspotPayloadCap;
    }

    public static void setRetainStack(boolean value) {
        retainStack = value;
    }

    public static boolean getRetainStack() {
        return retainStack;
    }

    public int getPayloadId() {
        return payloadId;
    }

    /**
     * A copy made under the list's lock, so callers can iterate it while other threads keep
     * recording.
     */
    public List<CallRecord> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    // options

    public void setEventOptions(boolean value) {
        eventOptions = value;
    }

    public void setTelemetryOptions(boolean value) {
        telemetryOptions = value;
    }

    public void setHotspotOptions(boolean value) {
        hotspotOptions = value;
    }

    public void setControlOptions(boolean value) {
        controlOptions = value;
    }

    public boolean isCustom() {
        return metaData != null && metaData.isUserDefined();
    }

    public boolean isInstrumented() {
        return target != null && !(target instanceof AbstractProbeRecorder);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setAnnotate(boolean annotate) {
        this.annotate = annotate;
    }

    public void setCap(int cap) {
        // setCap(0) or setCap(-5) stores Integer.MAX_VALUE, while setCap(100) keeps 100.
        this.cap = cap <= 0 ? Integer.MAX_VALUE : cap;
    }

    // calls

    private void addRecord(CallRecord record) {
        // The size check and the add share one lock, so concurrent adds cannot pass the cap. A
        // record over the cap is dropped and changed is left as it was.
        synchronized (calls) {
            if (calls.size() < cap) {
                calls.add(record);
                changed = true;
            }
        }
    }

    @Override
    public void addEntryFor(ProfilerServices services, CallRecord o) {
        addEntry(o);
    }

    /**
     * A call begins: it is opened on this thread and its start time taken.
     */
    @Override
    public void addEntry(CallRecord o) {
        // The start time is set before the push; close later tests it for 0 to decide whether to
        // stop timing.
        o.setStartTime(System.nanoTime());
        open.get().push(o);
        stats.entered();
    }

    @Override
    public void addEntry2(CallRecord o) {
        // Stores the record without opening it or counting it as entered, unlike addEntry and
        // addCall.
        addRecord(o);
    }

    @Override
    public void remove(CallRecord o) {
        // Takes the record off this thread's open stack and out of the list; the entered count in
        // stats stays.
        open.get().remove(o);
        synchronized (calls) {
            calls.remove(o);
        }
    }

    @Override
    public void addCall(CallRecord o) {
        addRecord(o);
        stats.entered();
    }

    private void close(CallRecord entry) {
        // ArrayDeque.remove matches by equals and takes the first match, not necessarily the top
        // of the stack.
        open.get().remove(entry);
        // A start time of 0 means the record was never timed through addEntry, so there is nothing
        // to stop.
        if (entry.getStartTime() != 0L) {
            CallContext.stopTiming(entry);
        }
        // A record already listed, e.g. through addCall or addEntry2, is not added a second time.
        if (!calls.contains(entry)) {
            addRecord(entry);
        }
        // Each closed call is reported, whether or not the cap let it into the list.
        ProbeControl.recordCall(entry);
    }

    /**
     * A call ends normally.
     */
    @Override
    public void complete(CallRecord entry) {
        close(entry);
        stats.completed();
    }

    /**
     * A call ends with an exception.
     */
    @Override
    public void finish(CallRecord entry) {
        close(entry);
        stats.failed();
    }

    @Override
    public void leave(CallFrame frame, int mode) {
        if (frame == null) {
            return;
        }
        if (frame.getRecord() != null) {
            // Mode 2 closes the frame's record as completed; any other mode opens it as a new
            // call.
            if (frame.getMode() == 2) {
                complete(frame.getRecord());
            } else {
                addEntry(frame.getRecord());
            }
        } else if (frame.getName() != null) {
            // A frame with only a name becomes a new record tagged with this payload id. Elapsed
            // time is in microseconds, e.g. a frame started 2500000 ns ago gives 2500.
            CallRecord r = new CallRecord(context, frame.getName());
            r.setProbeId(payloadId);
            if (frame.getStartTime() != 0L) {
                r.setElapsedMicros((System.nanoTime() - frame.getStartTime()) / 1000L);
            }
            addRecord(r);
            ProbeControl.recordCall(r);
        }
    }

    @Override
    public void release(Object object) {
        samples.remove(object);
    }

    @Override
    public Sample findFrameFor(ProfilerServices services, Object target, boolean add, boolean remove, boolean reserve) {
        // reserve counts as add, so a reserved sample is created when missing.
        return findFrame(target, null, add || reserve, remove);
    }

    /**
     * The sample of a target object; add creates it, remove takes it out.
     */
    @Override
    public Sample findFrame(Object target, Object marker, boolean add, boolean remove) {
        if (target == null) {
            return null;
        }
        synchronized (samples) {
            // With remove and add both set, an existing sample is taken out and returned, while a
            // missing one is created and stays stored.
            Sample s = remove ? samples.remove(target) : samples.get(target);
            if (s == null && add) {
                // The description is the marker when one is given, else describe(target), which
                // here is the target's toString.
                s = new Sample(marker != null ? marker : describe(target));
                samples.put(target, s);
                // Samples are put into sampleMap, keyed by the sample's id, only here.
                sampleMap.put(s.getId(), s);
            }
            return s;
        }
    }

    @Override
    public boolean isActive() {
        // Needs the recorder enabled and, when a context exists, that context not disabled.
        return enabled && (context == null || !context.isDisabled());
    }

    @Override
    public boolean isCapturing() {
        // Telemetry capture also needs setTelemetryOptions(true).
        return isActive() && telemetryOptions;
    }

    public boolean isCapturing(int index) {
        return isActive();
    }

    @Override
    public boolean isFlushing() {
        return flushing;
    }

    @Override
    public ProbeStats getStats() {
        return stats;
    }

    @Override
    public Object describe(Object expData) {
        return expData == null ? null : expData.toString();
    }

    @Override
    public ProfilerServices getOptions() {
        // Options come from the current thread's CallContext, not from this recorder.
        return CallContext.current();
    }

    @Override
    public void handleFailure(Throwable throwable) throws Throwable {
        ProbeControl.handleThrowable(throwable);
    }

    // data

    public NodeAccess getData(Object origin) {
        Object d = data.get(origin);
        return d instanceof NodeAccess ? (NodeAccess) d : null;
    }

    public void updateData(Object expData) {
        if (expData != null) {
            // The node is sized by the length of the value's string form, e.g. "select" gives 6;
            // storing an equal key again replaces the entry.
            data.put(expData, new NodeRef(new SnapshotNode(String.valueOf(expData).length())));
        }
    }

    public void resolveNames(Map<String, NameEntry> names) {
        synchronized (calls) {
            for (CallRecord r : calls) {
                r.resolveNames(names);
            }
        }
    }

    public void flushSnapshot() {
        // Only clears the changed flag; the recorded calls stay.
        changed = false;
    }

    public void updateSampling() {
        synchronized (sampledValues) {
            // Appends the current call count, as sample does.
            sampledValues.add(calls.size());
        }
    }

    /**
     * Records of the probe ids in from move to the ids in to.
     */
    public void updateCaches(int[] from, int[] to, boolean resolveLive) {
        // from and to are parallel arrays, and to must be at least as long as from. A record with
        // id from[i] takes to[i], and only the first match applies, so from {1,2} to {2,3} moves
        // id 1 to 2, not on to 3.
        synchronized (calls) {
            for (CallRecord r : calls) {
                for (int i = 0; i < from.length; i++) {
                    if (r.getProbeId() == from[i]) {
                        r.setProbeId(to[i]);
                        changed = true;
                        break;
                    }
                }
            }
        }
    }

    public boolean hasChanges() {
        return changed;
    }

    public boolean hasData(boolean keepExtra) {
        // keepExtra lets samples alone count as data.
        return !calls.isEmpty() || (keepExtra && !samples.isEmpty());
    }

    public void writeData(DataOutputStream out, boolean keepExtra) throws IOException {
        List<CallRecord> copy = getCalls();
        // The count comes first, then each record in the short form (writeTo with false), all from
        // one copy.
        out.writeInt(copy.size());
        for (CallRecord r : copy) {
            r.writeTo(out, false);
        }
    }

    public boolean hasSnapshot() {
        return !calls.isEmpty();
    }

    public void writeSnapshot(DataOutputStream out, boolean full) throws IOException {
        writeData(out, full);
        if (full) {
            // Only a full write clears the changed flag.
            flushSnapshot();
        }
    }

    public void notifyProbe(CallContext context) {
        if (context != null) {
            // A null context is skipped; otherwise its pending state is cleared.
            context.clearPending();
        }
    }

    /**
     * Writes the probe's calls (those started at or after timeFilter) and registers their names;
     * the size of each record goes to the write context.
     */
    public void write(DataOutputStream out, byte[] scratch, Context writeContext, boolean header, IntKeyedRegistry<NameEntry> names,
            CallContext[] contexts, long timeFilter) throws IOException {
        if (header) {
            writeHeader(out);
        }
        for (CallRecord r : getCalls()) {
            // Skips records with a known start before timeFilter; a timeFilter of 0 or less, or a
            // record start of 0, keeps the record.
            if (timeFilter > 0 && r.getStartTime() != 0 && r.getStartTime() < timeFilter) {
                continue;
            }
            // Each record is preceded by true and the list ends with false, so a reader loops
            // until it reads false.
            out.writeBoolean(true);
            // The difference in out.size() around writeTo is the record's byte length, which goes
            // into the write context.
            int before = out.size();
            r.writeTo(out, true);
            if (r.getEntry() != null && names != null) {
                names.put(r.getEntry().getId(), r.getEntry());
            }
            if (writeContext != null) {
                writeContext.getSize().add(out.size() - before);
            }
        }
        out.writeBoolean(false);
        // Probe-specific data always follows at location 0; writeSpecial writes nothing here, and
        // subclasses override it.
        writeSpecial(out, scratch, new Location(0), metaData, names, timeFilter);
    }

    public void writeHeader(DataOutputStream out) throws IOException {
        out.writeInt(payloadId);
        // An explicit name wins; otherwise the context's name, or an empty string when there is no
        // context.
        out.writeUTF(name == null ? (context == null ? "" : context.getName()) : name);
    }

    public void writeTrailer(DataOutputStream out) throws IOException {
        out.writeInt(recordCount);
    }

    protected void writeSpecial(DataOutputStream out, byte[] cache, Location location, ProbeReader config,
            IntKeyedRegistry<NameEntry> locations, long time) throws IOException {
    }

    public void writePending(PendingList pending, ExclusionSet exclusion, byte[] pluginBytes, Context record,
            DataOutputStream output, IntKeyedRegistry<NameEntry> names) throws IOException {
        // Uses the same true/false framing as write. Events whose id is in the exclusion set are
        // left out, and each value is written as String.valueOf, so null becomes "null".
        for (ProbeEvent e : pending.getEvents()) {
            if (exclusion != null && exclusion.contains(e.getId())) {
                continue;
            }
            output.writeBoolean(true);
            output.writeInt(e.getId());
            output.writeUTF(String.valueOf(e.getValue()));
        }
        output.writeBoolean(false);
    }

    /**
     * A reading of the probe: index 0 the number of calls, 1 the completed, 2 the failed calls.
     */
    public long getValue(int index) {
        // The stats counts include calls the cap kept out of the list or a flush dropped, so
        // indexes 1 and 2 can sum past index 0.
        switch (index) {
            case 0:
                return calls.size();
            case 1:
                return stats.getCompleted();
            case 2:
                return stats.getFailed();
            default:
                return 0;
        }
    }

    public void sample(long timestamp) {
        synchronized (sampledValues) {
            sampledValues.add(calls.size());
        }
    }

    public void clearSamples() {
        samples.clear();
    }

    public boolean isEmpty() {
        return calls.isEmpty() && samples.isEmpty();
    }

    /**
     * Drops the recorded calls of a probe being flushed.
     */
    public void flush(String probeName) {
        // flushing is true only while the list is being cleared, and finally resets it even if
        // clearing throws.
        flushing = true;
        try {
            synchronized (calls) {
                calls.clear();
            }
            changed = false;
        } finally {
            flushing = false;
        }
    }

    /**
     * Stops a call nested deeper than maxDepth (0 means no limit) from being recorded as its own
     * call.
     */
    public void limitDepth(ActiveCall call, int maxDepth) {
        // Example: maxDepth 3 stops a call at depth 4 but not one at depth 3.
        if (maxDepth > 0 && call.getDepth() > maxDepth) {
            call.getRecord().stop();
        }
    }

    public void annotate(CallRecord record, boolean value) {
        // The record is tagged with this payload id when the caller asks or when annotation is on
        // for the recorder.
        if (value || annotate) {
            record.setEntryInfo(new long[] {payloadId});
        }
    }

    /**
     * Applies a tracking command: the descriptions of the data become tracked payload names.
     */
    public void record(ProbeData data, boolean methodExit, boolean more) {
        if (data.getDescriptions() != null) {
            for (String d : data.getDescriptions()) {
                // Each description string becomes a key in the data store.
                updateData(d);
            }
        }
        // Any tracking command of this form re-enables the recorder.
        enabled = true;
    }

    public void record(boolean enter, boolean exit, boolean environment, boolean all, CallContext[] contexts) {
        // The recorder stays enabled if any of the four flags is set; all false disables it.
        enabled = enter || exit || environment || all;
        if (contexts != null) {
            for (CallContext c : contexts) {
                notifyProbe(c);
            }
        }
    }

    public long getDuration(int threadId) {
        return 0;
    }

    public boolean hasExtras() {
        return false;
    }

    protected Object readExtraInfo(DataReader reader) throws IOException {
        // A boolean precedes the text, and false means there is no extra info.
        return reader.readBoolean() ? reader.readUTF() : null;
    }

    public void visitEntries(EntryVisitor visitor) {
        // Visits a copy, so a visitor may add or remove calls without a
        // ConcurrentModificationException.
        for (CallRecord r : getCalls()) {
            visitor.visit(r);
        }
    }
}
