package com.torrenex.agent.base.snapshot;

/**
 * A cached sample entry of a probe's meta data.
 */
public class SampleEntry {
    private final String name;

    public SampleEntry(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
