package com.torrenex.agent.io;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The payload of the temp file transfer command. The server first requests a test (the agent
 * creates a temp file and sends its path, the server checks whether it can read it), then sends
 * the outcome together with the test file's path, which the agent deletes.
 */
public class TempFileTransferParameter extends Payload {
	private boolean testRequested;
	private boolean tempFileTransfer;
	private String testFilePath = "";

	public TempFileTransferParameter() {
	}

	public static TempFileTransferParameter test() {
		TempFileTransferParameter parameter = new TempFileTransferParameter();
		parameter.testRequested = true;
		return parameter;
	}

	public static TempFileTransferParameter outcome(boolean tempFileTransfer, String testFilePath) {
		TempFileTransferParameter parameter = new TempFileTransferParameter();
		parameter.tempFileTransfer = tempFileTransfer;
		parameter.testFilePath = testFilePath == null ? "" : testFilePath;
		return parameter;
	}

	public boolean isTestRequested() {
		return testRequested;
	}

	public boolean getTempFileTransfer() {
		return tempFileTransfer;
	}

	public String getTestFilePath() {
		return testFilePath;
	}

	@Override
	public void write(ConfigContext context, DataOutputStream dos) throws IOException {
		dos.writeBoolean(testRequested);
		dos.writeBoolean(tempFileTransfer);
		dos.writeUTF(testFilePath);
	}

	@Override
	public void read(ConfigContext context, DataInputStream dis) throws IOException {
		testRequested = dis.readBoolean();
		tempFileTransfer = dis.readBoolean();
		testFilePath = dis.readUTF();
	}
}
