/*
 * Holds one fixed snapshot node and gets its size by asking the node on every call.
 */
package com.torrenex.agent.base.snapshot;

public class NodeRef implements NodeAccess {
	
	private final SnapshotNode node;

	public NodeRef(SnapshotNode node) {
		this.node = node;
	}
	
	public SnapshotNode getNode() {
		return node;
	}

	public int getSize() {
		return node.getSize();
	}

	
}
