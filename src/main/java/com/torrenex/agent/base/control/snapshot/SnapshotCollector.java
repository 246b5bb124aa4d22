package com.torrenex.agent.base.control.snapshot;

/**
 * Collects the calls of a probe for a snapshot; a probe recorder hands out its collector for the
 * calls it records.
 */
public class SnapshotCollector {
    public SnapshotCollector() {
    }
}
