package com.torrenex.agent.protocol;

/**
 * The protocol version of a stream that protocol objects are read from or written to.
 */
public class ProtocolContext {
	private final int version;

	public ProtocolContext(int version) {
		this.version = version;
	}

	public int getVersion() {
		return version;
	}

	public boolean supports(ProtocolVersion protocolVersion) {
		return protocolVersion.supports(version);
	}

	public boolean isAtLeast(ProtocolVersion protocolVersion) {
		return supports(protocolVersion);
	}
}
