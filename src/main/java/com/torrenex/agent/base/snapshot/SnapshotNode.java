package com.torrenex.agent.base.snapshot;

/**
 * A node of a snapshot tree with the size of its data.
 */
public class SnapshotNode {
    private int size;

    public SnapshotNode(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
