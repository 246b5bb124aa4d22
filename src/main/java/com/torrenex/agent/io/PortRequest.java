package com.torrenex.agent.io;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The payload of a request to open a profiling port in the VM: the port, or a free port chosen by
 * the agent.
 */
public class PortRequest extends Payload {
	private int port;
	private boolean randomPort;

	public PortRequest() {
	}

	public PortRequest(int port, boolean randomPort) {
		this.port = port;
		this.randomPort = randomPort;
	}

	public int getPort() {
		return port;
	}

	public boolean isRandomPort() {
		return randomPort;
	}

	@Override
	public void write(ConfigContext context, DataOutputStream dos) throws IOException {
		dos.writeInt(port);
		dos.writeBoolean(randomPort);
	}

	@Override
	public void read(ConfigContext context, DataInputStream dis) throws IOException {
		port = dis.readInt();
		randomPort = dis.readBoolean();
	}
}
