package com.torrenex.agent.config.transactions;

/**
 * The outcome of a transaction measured against its policy. The sampling identifier is the byte
 * under which the outcome is sent with a sample and stored with it.
 */
public enum PolicyEventType {
	NORMAL("Normal", 0),
	SLOW("Slow", 1),
	VERY_SLOW("Very slow", 2),
	ERROR("Error", 3),
	OVERDUE("Overdue", 4);

	private final String verbose;
	private final byte samplingIdentifier;

	PolicyEventType(String verbose, int samplingIdentifier) {
		this.verbose = verbose;
		this.samplingIdentifier = (byte)samplingIdentifier;
	}

	public byte getSamplingIdentifier() {
		return samplingIdentifier;
	}

	/**
	 * @return the type with the given sampling identifier, null for an unknown one
	 */
	public static PolicyEventType getBySamplingIdentifier(byte samplingIdentifier) {
		for (PolicyEventType type : values()) {
			if (type.samplingIdentifier == samplingIdentifier) {
				return type;
			}
		}
		return null;
	}

	/**
	 * @return the outcome of a transaction tree node's policy type, NORMAL for none
	 */
	public static PolicyEventType getByTransactionTreeType(com.torrenex.agent.tree.node.NodeType policyType) {
		return policyType == null ? NORMAL : valueOf(policyType.name());
	}

	@Override
	public String toString() {
		return verbose;
	}
}
