package com.torrenex.agent.message;

import java.io.File;

/**
 * A snapshot file (for example a heap dump) that the agent has written, or the error that kept it
 * from writing one.
 */
public class SnapshotResult extends SnapshotTransferResult {

	public SnapshotResult() {
	}

	public SnapshotResult(File file, String errorMessage) {
		this.file = file;
		this.errorMessage = errorMessage;
	}

	public File getFile() {
		return file;
	}
}
