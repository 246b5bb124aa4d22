package com.torrenex.agent.io;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The payload of the host info command: a message from the server that the agent writes to its log.
 */
public class HostInfoParameter extends Payload {
	private String message = "";

	public HostInfoParameter() {
	}

	public HostInfoParameter(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void write(ConfigContext context, DataOutputStream dos) throws IOException {
		dos.writeUTF(message);
	}

	@Override
	public void read(ConfigContext context, DataInputStream dis) throws IOException {
		message = dis.readUTF();
	}
}
