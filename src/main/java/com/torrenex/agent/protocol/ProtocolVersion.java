package com.torrenex.agent.protocol;

/**
 * The versions of the agent-server protocol. A connection speaks the version number that both
 * sides agreed on; a feature of version V is available when that number is at least V's.
 */
public enum ProtocolVersion {
	V1(1),
	V2(2),
	V3(3),
	V4(4),
	V5(5);

	private final int version;

	ProtocolVersion(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	/**
	 * @return whether a connection with the given version number supports this version
	 */
	public boolean supports(int connectionVersion) {
		return connectionVersion >= version;
	}

	public boolean isSupportedBy(int connectionVersion) {
		return supports(connectionVersion);
	}

}
