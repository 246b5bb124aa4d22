package com.torrenex.agent.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A settings object that is sent between server and agent in binary form. read must consume
 * exactly what write writes.
 */
public interface ProtocolSerializable {
	void read(ProtocolContext context, DataInputStream dis) throws IOException;

	void write(ProtocolContext context, DataOutputStream dos) throws IOException;

	/**
	 * @return the lowest protocol version that knows this object
	 */
	ProtocolVersion getProtocolRequirement();
}
