package com.torrenex.agent.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An object that is sent over an agent connection in binary form. read must consume exactly what
 * write writes.
 */
public interface ProtocolAware {
	void read(ConfigContext context, DataInputStream dis) throws IOException;

	void write(ConfigContext context, DataOutputStream dos) throws IOException;

	/**
	 * @return the lowest protocol version that knows this object
	 */
	ProtocolVersion getProtocolRequirement();
}
