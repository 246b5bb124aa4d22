/*
 * Holds snapshot entries of one section type in a mutable list, and maps types to int codes by
 * enum ordinal, so codes depend on the order of SectionType's constants.
 */
package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.control.types.SectionType;

import java.util.ArrayList;
import java.util.List;

/**
 * A typed list of snapshot entries.
 */
public class Section {
    private final SectionType type;
    private final List<Object> entries = new ArrayList<>();

    public Section(SectionType type) {
        this.type = type;
    }

    public static int typeToCode(SectionType type) {
        return type.ordinal();
    }

    public static SectionType typeFromCode(int code) {
        SectionType[] values = SectionType.values();
        // Codes outside the enum's range map to NONE rather than throwing.
        return code >= 0 && code < values.length ? values[code] : SectionType.NONE;
    }

    public SectionType getType() {
        return type;
    }

    public List<Object> getEntries() {
        return entries;
    }
}
