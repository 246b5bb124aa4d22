/*
 * Holds a name and a list of filter entries and is Serializable, so DataStore can keep it as a
 * serialized row.
 */
package com.torrenex.data.config.sets;

import com.torrenex.agent.config.recording.FilterEntry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named set of sampling filters.
 */
public class FilterSet implements Serializable {

    private final String name;
    private final List<FilterEntry> filterEntries;

    public FilterSet(String name, List<FilterEntry> filterEntries) {
        this.name = name;
        // The constructor copies the list, so later changes to the caller's list do not reach the
        // set; a null list throws NullPointerException.
        this.filterEntries = new ArrayList<>(filterEntries);
    }

    public String getName() {
        return name;
    }

    public List<FilterEntry> getFilterEntries() {
        // Returns the internal list itself, so changes made through it change the set.
        return filterEntries;
    }
}
