/*
 * Collects a probe target's description on top of ProbeReader. Group names are kept in the order
 * they are added. Count and average metrics are passed straight to the reader's counter and
 * average methods, and kind names go to setTypeNames. A kinds-enabled flag starts true and is only
 * stored and read back here.
 */
package com.torrenex.agent.base.probe.data;

import com.torrenex.agent.base.snapshot.ProbeReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Meta data a probe target builds for itself: metrics in named groups and payload kinds.
 */
public class ProbeMetaData extends ProbeReader {
    private final List<String> groups = new ArrayList<>();
    private boolean kindsEnabled = true;

    public ProbeMetaData(String name) {
        super(name);
    }

    public void addGroup(String group) {
        groups.add(group);
    }

    /**
     * Returns the live list, not a copy, so callers see later additions.
     */
    public List<String> getGroups() {
        return groups;
    }

    public void addCountMetric(String metricName, int[] kinds, String unit, boolean stacked) {
        addCounter(metricName, kinds, unit, stacked);
    }

    public void addAverageMetric(String metricName, int[] kinds, String unit, boolean stacked) {
        addAverage(metricName, kinds, unit, stacked);
    }

    public void setKindNames(String[] names) {
        setTypeNames(names);
    }

    public void setKindsEnabled(boolean enabled) {
        this.kindsEnabled = enabled;
    }

    public boolean isKindsEnabled() {
        return kindsEnabled;
    }
}
