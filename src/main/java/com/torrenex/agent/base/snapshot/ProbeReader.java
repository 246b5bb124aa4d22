/*
 * Holds a probe's meta data and moves it over a DataInput/DataOutput stream in one fixed field
 * order, with read filling the fields that write sends. The probe name is not part of the stream;
 * read takes it as a parameter. Counters and averages added through addCounter and addAverage form
 * the metrics that travel. Sample entries added through addTotal, addSample and beginSection form
 * a separate list that is kept only in memory, where each value sample gets the next raw-value
 * index.
 */
package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.api.probe.model.AdviceHandler;
import com.torrenex.agent.base.control.settings.ProbeSettings;
import com.torrenex.agent.base.control.types.SectionType;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Meta data of a probe as it is sent to and read back from the controller: name, description,
 * flags, the names of its payload types and its telemetry metrics (counters and averages).
 */
public class ProbeReader extends AdviceHandler {
    /**
     * Set by the name constructor, setName or read; the no-argument constructor leaves it null.
     */
    private String name;
    private String description = "";
    private boolean userDefined;
    private boolean visible = true;
    private boolean enabled = true;
    private boolean internal;
    private boolean pinned;
    private boolean annotated;
    private int payloadType;
    /**
     * Starts empty, and setTypeNames turns null into an empty array, so code using its length
     * never sees null.
     */
    private String[] typeNames = new String[0];
    private final List<Metric> metrics = new ArrayList<>();
    private final List<Object> probeHandles = new ArrayList<>();
    private final List<Object> children = new ArrayList<>();
    private final IntKeyedRegistry<List<SampleEntry>> cachedEntries = new HashObjectMap<>();
    private final ProbeSettings settings = new ProbeSettings();
    private final Section section = new Section(SectionType.NONE);

    /**
     * No name: the AdviceHandler base gets null, and name stays null until it is set or read.
     */
    public ProbeReader() {
        super(null);
    }

    public ProbeReader(String name) {
        super(name);
        this.name = name;
    }

    /**
     * One telemetry line: a counter or an average over the given payload types.
     */
    public static class Metric {
        public final String name;
        public final int[] types;
        public final String unit;
        /**
         * True for an average and false for a counter; addAverage and addCounter set it.
         */
        public final boolean average;
        public final boolean stacked;

        Metric(String name, int[] types, String unit, boolean average, boolean stacked) {
            this.name = name;
            this.types = types;
            this.unit = unit;
            this.average = average;
            this.stacked = stacked;
        }
    }

    /**
     * Fields are read in exactly the order write emits them; any mismatch in order or count
     * misreads everything after it.
     */
    public void read(DataInput in, String probeName, int version) throws IOException {
        name = probeName;
        description = in.readUTF();
        int flags = in.readInt();
        // Each flag is one bit; for example 6 (2|4) means visible and enabled but not
        // user-defined, internal or annotated. pinned has no bit and keeps its value.
        userDefined = (flags & 1) != 0;
        visible = (flags & 2) != 0;
        enabled = (flags & 4) != 0;
        internal = (flags & 8) != 0;
        annotated = (flags & 16) != 0;
        payloadType = in.readInt();
        // The array length comes from the stream, and a negative count throws
        // NegativeArraySizeException.
        typeNames = new String[in.readInt()];
        for (int i = 0; i < typeNames.length; i++) {
            typeNames[i] = in.readUTF();
        }
        // Earlier metrics are dropped so that repeated reads do not pile up; type names are
        // replaced the same way.
        metrics.clear();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String metricName = in.readUTF();
            int[] types = new int[in.readInt()];
            for (int j = 0; j < types.length; j++) {
                types[j] = in.readInt();
            }
            // Java evaluates arguments left to right, so unit, average and stacked are read in the
            // order write sends them.
            metrics.add(new Metric(metricName, types, in.readUTF(), in.readBoolean(), in.readBoolean()));
        }
    }

    public void write(DataOutput out) throws IOException {
        // A null description or unit goes out as an empty string, so it comes back from read as
        // empty, not null.
        out.writeUTF(description == null ? "" : description);
        // The bits match those read decodes: 1 user-defined, 2 visible, 4 enabled, 8 internal, 16
        // annotated.
        out.writeInt((userDefined ? 1 : 0) | (visible ? 2 : 0) | (enabled ? 4 : 0) | (internal ? 8 : 0) | (annotated ? 16 : 0));
        out.writeInt(payloadType);
        out.writeInt(typeNames.length);
        for (String s : typeNames) {
            out.writeUTF(s);
        }
        out.writeInt(metrics.size());
        for (Metric m : metrics) {
            out.writeUTF(m.name);
            out.writeInt(m.types.length);
            for (int t : m.types) {
                out.writeInt(t);
            }
            out.writeUTF(m.unit == null ? "" : m.unit);
            out.writeBoolean(m.average);
            out.writeBoolean(m.stacked);
        }
    }

    public boolean getEventOptions() {
        // spying, tracking and payloads come from the AdviceHandler base.
        return spying;
    }

    public boolean getTelemetryOptions() {
        // True once any counter or average has been added or read.
        return !metrics.isEmpty();
    }

    public boolean getHotspotOptions() {
        return tracking;
    }

    public boolean getControlOptions() {
        return payloads;
    }

    public ProbeSettings getSettings() {
        return settings;
    }

    public int getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(int payloadType) {
        this.payloadType = payloadType;
    }

    public IntKeyedRegistry<List<SampleEntry>> getCachedEntries() {
        return cachedEntries;
    }

    public List<Object> getProbeHandles() {
        return probeHandles;
    }

    public Section getSection() {
        return section;
    }

    public List<Object> getChildren() {
        return children;
    }

    public boolean isAnnotated() {
        return annotated;
    }

    public void setAnnotated(boolean annotated) {
        this.annotated = annotated;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isUserDefined() {
        return userDefined;
    }

    public void setUserDefined(boolean userDefined) {
        this.userDefined = userDefined;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isInternal() {
        return internal;
    }

    public void setInternal(boolean internal) {
        this.internal = internal;
    }

    public String[] getTypeNames() {
        return typeNames;
    }

    public void setTypeNames(String[] typeNames) {
        // Null becomes an empty array, so Kinds and the loop in write need no null check.
        this.typeNames = typeNames == null ? new String[0] : typeNames;
    }

    /**
     * The payload types by index.
     */
    public class Kinds {
        /**
         * Kinds is an inner view over the current typeNames, so its labels follow later
         * setTypeNames or read calls. An index outside the array falls back to its number as text:
         * with three names, kind 5 gives "5" and kind -1 gives "-1".
         */
        public String getLabel(int kind) {
            return kind >= 0 && kind < typeNames.length ? typeNames[kind] : String.valueOf(kind);
        }

        public int size() {
            return typeNames.length;
        }
    }

    public Kinds getKinds() {
        // Each call makes a new view, and all views share the enclosing reader's state.
        return new Kinds();
    }

    public List<Metric> getMetrics() {
        return metrics;
    }

    public void addCounter(String metricName, int[] types, String unit, boolean stacked) {
        metrics.add(new Metric(metricName, types, unit, false, stacked));
    }

    public void addAverage(String metricName, int[] types, String unit, boolean stacked) {
        metrics.add(new Metric(metricName, types, unit, true, stacked));
    }

    // telemetry lines of the probe's target (described by the target, filled by its recorder)
    private final List<SampleEntry> sampleEntries = new ArrayList<>();
    /**
     * Counts addSample calls, so it is the index the next value sample gets.
     */
    private int valueCount;
    private String currentSection;

    public boolean hasTelemetry() {
        return !sampleEntries.isEmpty();
    }

    public int getEntryCount() {
        return sampleEntries.size();
    }

    /**
     * The number of raw values (kind 1) the target supplies on each read.
     */
    public int getValueCount() {
        return valueCount;
    }

    public List<SampleEntry> getSampleEntries() {
        return sampleEntries;
    }

    /**
     * A line that shows the sum of the samples that follow it; it takes no value of its own.
     */
    public void addTotal(String name, boolean stacked, String key, boolean visible) {
        // Totals take value index -1 and do not advance valueCount, so they never use a raw-value
        // slot.
        sampleEntries.add(new SampleEntry(name, SampleEntry.KIND_TOTAL, -1, 0, key, currentSection, stacked));
    }

    /**
     * A line whose value the target supplies as a raw value; unit is one of SampleKind's constants.
     */
    public void addSample(String name, int unit, int flags, String key, boolean stacked) {
        // Takes the current valueCount as its index before the increment: addTotal, addSample,
        // addSample gives indexes -1, 0, 1 and leaves valueCount at 2.
        sampleEntries.add(new SampleEntry(name, SampleEntry.KIND_VALUE, valueCount, flags, key, currentSection, stacked)
                .withUnit(unit));
        valueCount++;
    }

    public void beginSection(String sectionName) {
        // Only entries added after this call carry the name; earlier entries keep their section,
        // and entries added before any call have a null section.
        currentSection = sectionName;
    }
}
