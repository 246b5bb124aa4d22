package com.torrenex.agent.base.snapshot;

/**
 * A handle of a probe inside a snapshot.
 */
public class ProbeHandle {
    private final int id;

    public ProbeHandle(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }
}
