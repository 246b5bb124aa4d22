package com.torrenex.backend.util;

import java.util.List;

/**
 * A set of changes to configuration beans of one type: the changed, the added and the removed ones.
 */
public class ChangeSet<T> {

    private final List<T> changed;
    private final List added;
    private final List removed;
    private final Class<T> type;

    public ChangeSet(List<T> changed, List added, List removed, Class<T> type) {
        this.changed = changed;
        this.added = added;
        this.removed = removed;
        this.type = type;
    }

    public List<T> getChanged() {
        return changed;
    }

    public List getAdded() {
        return added;
    }

    public List getRemoved() {
        return removed;
    }
}
