/*
 * Gives access to a snapshot node and its size.
 */
package com.torrenex.agent.base.snapshot;

public interface NodeAccess {
	public SnapshotNode getNode();
	public int getSize();
}
