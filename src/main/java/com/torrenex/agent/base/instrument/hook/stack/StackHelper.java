package com.torrenex.agent.base.instrument.hook.stack;

/**
 * Base class of the generated stack classes: one entry per running call of a reentrant method.
 * Entries are created once and reused by later calls at the same depth.
 */
public abstract class StackHelper {
    private StackType[] entries = new StackType[4];
    private int size;

    /**
     * Called by the generated push method, which fills the returned entry.
     */
    protected StackType next() {
        if (size == entries.length) {
            StackType[] grown = new StackType[size * 2];
            System.arraycopy(entries, 0, grown, 0, size);
            entries = grown;
        }
        StackType entry = entries[size];
        if (entry == null) {
            entry = entries[size] = newEntry();
        }
        size++;
        return entry;
    }

    protected abstract StackType newEntry();

    /**
     * Returns null when no entry is left, as for an exit whose enter was not hooked.
     */
    public StackType pop() {
        if (size == 0) {
            return null;
        }
        return entries[--size];
    }
}
