package com.torrenex.agent.tree.node;

/**
 * Policy class of a transaction node. The id is what the storage writes for known policies.
 */
public enum NodeType {
	NORMAL(0, "normal"),
	SLOW(1, "slow"),
	VERY_SLOW(2, "very_slow"),
	ERROR(3, "error");

	private final int id;
	private final String typeString;

	NodeType(int id, String typeString) {
		this.id = id;
		this.typeString = typeString;
	}

	public int getId() {
		return id;
	}

	public String getTypeString() {
		return typeString;
	}

	/**
	 * null for a policy string that is not one of the four known ones.
	 */
	public static NodeType fromPolicyType(String policyType) {
		for (NodeType type : values()) {
			if (type.typeString.equals(policyType)) {
				return type;
			}
		}
		return null;
	}

	public static NodeType fromId(int id) {
		for (NodeType type : values()) {
			if (type.id == id) {
				return type;
			}
		}
		return null;
	}
}
