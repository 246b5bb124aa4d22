/*
 * Runs a two-step check of whether both sides can share temp files. When a test is requested,
 * write creates a temp file readable by all users and sends its path. read then checks that this
 * path exists and is readable, and stores the result under the "tempFileTransfer" attribute. When
 * no test is requested, write stores the parameter's setting in that same attribute and deletes
 * the earlier test file.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.io.TempFileTransferParameter;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Used to test whether temp file transfer can be used for this connection: a temp file is
 * created on one side and checked for existence and readability on the other.
 * 
 */
public class TempFileTransferResult extends Response {

	private String tempFilePath;

	public String getTempFilePath() {
		return tempFilePath;
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		if (dis.readBoolean()) {
			tempFilePath = dis.readUTF();
			boolean failed = true;
			try {
				if (tempFilePath.length() > 0) {
					File testFile = new File(tempFilePath);
					failed = !testFile.exists() || testFile.canRead() == false;
				}
			} catch (Throwable th) {
			}
			// The result is stored as the string "true" or "false". An empty path or any exception
			// leaves failed set, which gives "false".
			config.setAttribute("tempFileTransfer", "" + !failed);
		}
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		TempFileTransferParameter param = (TempFileTransferParameter)config.getAttribute("parameter");
		dos.writeBoolean(param.isTestRequested());
		if (param.isTestRequested()) {
			File file = null;
			try {
				file = File.createTempFile("jf_test", ".test");
				file.setWritable(true, false);
				file.setReadable(true, false);
			} catch (Throwable th) {
				AgentLog.log(th);
			}
			// An empty path tells the reading side that the file could not be created.
			dos.writeUTF(file == null ? "" : file.getAbsolutePath());
		} else {
			config.setAttribute("tempFileTransfer", "" + param.getTempFileTransfer());
			// Removes the test file named by the parameter once the test phase is over.
			if (param.getTestFilePath().length() > 0) {
				new File(param.getTestFilePath()).delete();
			}
		}
	}
}
