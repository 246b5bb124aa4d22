package com.torrenex.agent.base.control.snapshot;

import java.util.HashSet;
import java.util.Set;

/**
 * Ids left out when pending events are written.
 */
public class ExclusionSet {
    private final Set<Integer> ids = new HashSet<>();

    public void add(int id) {
        ids.add(id);
    }

    public boolean contains(int id) {
        return ids.contains(id);
    }
}
