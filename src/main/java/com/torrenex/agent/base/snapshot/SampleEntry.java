package com.torrenex.agent.base.snapshot;

/**
 * A cached sample entry of a probe's meta data: one telemetry line with its kind (how its value is
 * collected), its index in the telemetry values (-1 for none) and its flags.
 */
public class SampleEntry {
    /** A line that sums the lines after it and has no value of its own. */
    public static final int KIND_TOTAL = 0;
    /** A raw value supplied by the probe's target. */
    public static final int KIND_VALUE = 1;
    /** A value that is not available. */
    public static final int KIND_NONE = 2;
    /** A count of calls since the last read. */
    public static final int KIND_COUNT = 3;
    /** A sum of frame values since the last read. */
    public static final int KIND_SUM = 4;
    /** An average duration of the calls since the last read. */
    public static final int KIND_AVERAGE = 5;

    private final String name;
    private int kind = KIND_VALUE;
    private int index = -1;
    private int flags;
    private int unit;
    private String key;
    private String section;
    private boolean stacked;

    public SampleEntry(String name) {
        this.name = name;
    }

    public SampleEntry(String name, int kind, int index, int flags, String key, String section, boolean stacked) {
        this.name = name;
        this.kind = kind;
        this.index = index;
        this.flags = flags;
        this.key = key;
        this.section = section;
        this.stacked = stacked;
    }

    SampleEntry withUnit(int unit) {
        this.unit = unit;
        return this;
    }

    public String getName() {
        return name;
    }

    public int getKind() {
        return kind;
    }

    public int getIndex() {
        return index;
    }

    public int getFlags() {
        return flags;
    }

    public int getUnit() {
        return unit;
    }

    public String getKey() {
        return key;
    }

    public String getSection() {
        return section;
    }

    public boolean isStacked() {
        return stacked;
    }
}
