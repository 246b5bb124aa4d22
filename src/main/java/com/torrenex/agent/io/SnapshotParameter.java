package com.torrenex.agent.io;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The payload of the snapshot transfer command: which snapshot the agent makes (a heap dump, a
 * thread dump or a JPS recording) and, for a recording, how many seconds it records.
 */
public class SnapshotParameter extends Payload {
	public static final int HEAP_DUMP = 0;
	public static final int THREAD_DUMP = 1;
	public static final int JPS_RECORDING = 2;

	private int kind;
	private int seconds;

	public SnapshotParameter() {
	}

	public SnapshotParameter(int kind, int seconds) {
		this.kind = kind;
		this.seconds = seconds;
	}

	public int getKind() {
		return kind;
	}

	public int getSeconds() {
		return seconds;
	}

	@Override
	public void write(ConfigContext context, DataOutputStream dos) throws IOException {
		dos.writeInt(kind);
		dos.writeInt(seconds);
	}

	@Override
	public void read(ConfigContext context, DataInputStream dis) throws IOException {
		kind = dis.readInt();
		seconds = dis.readInt();
	}
}
