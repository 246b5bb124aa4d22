package com.torrenex.data.vmdata;

import com.torrenex.agent.config.VmType;

import java.io.Serializable;

/**
 * A node of the VM hierarchy: a group, a pool, a named VM or one instance of a pool. The
 * hierarchy path is "group/sub/name"; the root group has the empty path. Pool instances share the
 * pool's path and differ by their instance id.
 */
public class VM implements Serializable, Comparable<VM> {
	public static final char SEPARATOR = '/';

	private final VmType type;
	private final long id;
	private final long parentId;
	private final String hierarchyPath;
	private final String instanceId;

	public VM(VmType type, long id, long parentId, String hierarchyPath, String instanceId) {
		this.type = type;
		this.id = id;
		this.parentId = parentId;
		this.hierarchyPath = hierarchyPath == null ? "" : hierarchyPath;
		this.instanceId = instanceId == null ? "" : instanceId;
	}

	public long getId() {
		return id;
	}

	public long getParentId() {
		return parentId;
	}

	public VmType getType() {
		return type;
	}

	public boolean isGroupNode() {
		return type.isGroupNode();
	}

	public String getHierarchyPath() {
		return hierarchyPath;
	}

	public String getInstanceId() {
		return instanceId;
	}

	/**
	 * @return the last element of the hierarchy path
	 */
	public String getName() {
		return hierarchyPath.substring(hierarchyPath.lastIndexOf(SEPARATOR) + 1);
	}

	/**
	 * @return the hierarchy path without the last element, "" for a node in the root group
	 */
	public String getGroupName() {
		int index = hierarchyPath.lastIndexOf(SEPARATOR);
		return index < 0 ? "" : hierarchyPath.substring(0, index);
	}

	/**
	 * @return " [instance id]" for a pool instance, "" otherwise
	 */
	public String getFormattedInstanceId() {
		return instanceId.isEmpty() ? "" : " [" + instanceId + "]";
	}

	public String getDisplayHierarchyPath() {
		return hierarchyPath + getFormattedInstanceId();
	}

	public String getVerbose() {
		String path = getDisplayHierarchyPath();
		return isGroupNode() ? "group " + (path.isEmpty() ? "(root)" : path) : "VM " + path;
	}

	/**
	 * @return the identifier of this node with its own type
	 */
	public VmIdentifier getQualifiedIdentifier() {
		return new VmIdentifier(hierarchyPath, type);
	}

	/**
	 * @return the identifier of the named node this VM reports under: the pool for a pool
	 * instance, the VM itself otherwise
	 */
	public VmIdentifier getUnqualifiedIdentifier() {
		return type == VmType.POOLED ? new VmIdentifier(hierarchyPath, VmType.POOL) : getQualifiedIdentifier();
	}

	/**
	 * @return the pool of a pool instance, else the group that holds this node
	 */
	public VmIdentifier getParentIdentifier() {
		if (type == VmType.POOLED) {
			return new VmIdentifier(hierarchyPath, VmType.POOL);
		}
		return new VmIdentifier(getGroupName(), VmType.GROUP);
	}

	/**
	 * @return whether this node is the given node or lies below it in the hierarchy
	 */
	public boolean isIncluded(VmIdentifier identifier) {
		if (identifier.isRoot()) {
			return true;
		}
		String path = identifier.getHierarchyPath();
		if (identifier.getType() != null && identifier.getType().isGroupNode()) {
			return hierarchyPath.equals(path) || hierarchyPath.startsWith(path + SEPARATOR);
		}
		return hierarchyPath.equals(path) && identifier.getType() == type;
	}

	/**
	 * Orders by hierarchy path, then instance id, then id.
	 */
	@Override
	public int compareTo(VM o) {
		int compare = hierarchyPath.compareTo(o.hierarchyPath);
		if (compare == 0) {
			compare = instanceId.compareTo(o.instanceId);
		}
		return compare != 0 ? compare : Long.compare(id, o.id);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		VM vm = (VM)o;
		return id == vm.id && type == vm.type && hierarchyPath.equals(vm.hierarchyPath) && instanceId.equals(vm.instanceId);
	}

	@Override
	public int hashCode() {
		return Long.hashCode(id) * 31 + hierarchyPath.hashCode();
	}

	@Override
	public String toString() {
		return getVerbose();
	}
}
