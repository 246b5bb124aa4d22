/*
 * Pairs a hierarchy path with a VM type as an immutable value. Equality and hashing use both
 * parts, so a group and a VM with the same path are different identifiers, and isRoot compares
 * against the shared root constant.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

import java.io.Serializable;

/**
 * Names a node of the VM hierarchy by its hierarchy path ("group/sub/name") and its type. The
 * root group has the empty path.
 */
public class VmIdentifier implements Serializable {
	public static final VmIdentifier ROOT_GROUP_IDENTIFIER = new VmIdentifier("", VmType.GROUP);

	private final String hierarchyPath;
	private final VmType type;

	public VmIdentifier(String hierarchyPath, VmType type) {
		// A null path is stored as the empty path, so equals and hashCode never see null; new
		// VmIdentifier(null, GROUP) therefore counts as root.
		this.hierarchyPath = hierarchyPath == null ? "" : hierarchyPath;
		this.type = type;
	}

	public String getHierarchyPath() {
		return hierarchyPath;
	}

	public VmType getType() {
		return type;
	}

	public boolean isRoot() {
		return equals(ROOT_GROUP_IDENTIFIER);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		VmIdentifier that = (VmIdentifier)o;
		return hierarchyPath.equals(that.hierarchyPath) && type == that.type;
	}

	@Override
	public int hashCode() {
		// A null type adds 0 to the hash.
		return 31 * hierarchyPath.hashCode() + (type != null ? type.hashCode() : 0);
	}

	@Override
	public String toString() {
		// Only the path is printed, so identifiers that differ only in type print the same.
		return hierarchyPath;
	}
}
