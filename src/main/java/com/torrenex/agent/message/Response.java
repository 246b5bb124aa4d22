package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * A message from the agent: the answer to a command or a message the agent sends on its own. This
 * base class carries no data; it is also the acknowledgement that the agent writes at once for a
 * command whose answer follows later.
 */
public class Response {
	private long timestamp;
	/**
	 * Where a received file is put; null for a temp file.
	 */
	protected File transferTarget;

	public void read(ConfigContext config, DataInputStream dis) throws IOException {
	}

	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
	}

	/**
	 * @return when the receiving side started to read this message (epoch ms)
	 */
	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public void setTransferTarget(File transferTarget) {
		this.transferTarget = transferTarget;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{timestamp=" + timestamp + '}';
	}
}
