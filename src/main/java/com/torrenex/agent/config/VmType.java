package com.torrenex.agent.config;

/**
 * The kinds of nodes in the VM hierarchy: groups, pools (groups of VMs that share one name, for
 * example the instances of a scaled service), a VM with its own name, and a VM that is one
 * instance of a pool.
 */
public enum VmType {
	GROUP(true),
	POOL(true),
	NAMED(false),
	POOLED(false);

	private final boolean groupNode;

	VmType(boolean groupNode) {
		this.groupNode = groupNode;
	}

	public boolean isGroupNode() {
		return groupNode;
	}
}
