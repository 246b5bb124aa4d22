package com.torrenex.data.graph;

/**
 * What a vertex of the transaction graph stands for: the callers outside the monitored VMs, one
 * VM, a group of pooled VMs or a probe's payload.
 */
public enum ContainerVertexType {
	WORLD(false), VM(true), GROUP(true), PROBE(false);

	private final boolean containsVms;

	ContainerVertexType(boolean containsVms) {
		this.containsVms = containsVms;
	}

	public boolean containsVms() {
		return containsVms;
	}
}
