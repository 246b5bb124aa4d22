/*
 * An abstract response that moves a file through FileTransfer. write sends either the file or the
 * error message. read stores the received file, error, transfer-type flag and size. After read,
 * moveTo relocates the received file to a target. Subclasses can turn compression off by
 * overriding isCompressionAllowed.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.FileTransfer;
import com.torrenex.agent.util.Comparisons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Abstract message receiver. This message will either contain an embedded file,
 * the name of a temp file or an error message.
 * 
 * 
 */
public abstract class SnapshotTransferResult extends Response implements FileReceiver {

	protected File file;
	protected String errorMessage;
	private boolean compressed;
	private long size;

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		FileTransfer.TransferType result = FileTransfer.send(config, dos, errorMessage, file, isCompressionAllowed());
		// Only when the transfer type is CONTENT does the sending side delete its local file after
		// sending it. For other types the file stays in place.
		if (result == FileTransfer.TransferType.CONTENT) {
			file.delete();
		}
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		FileTransfer.Answer answer = FileTransfer.receive(config, dis, transferTarget);
		errorMessage = answer.getErrorMessage();
		file = answer.getFile();
		// When no file arrives, this message replaces any error taken from the answer.
		if (file == null) {
			errorMessage = "did not receive file";
		}
		// This flag is true only for FILENAME_UNCOMPRESSED, and moveTo passes it on to copyFile.
		compressed = answer.getTransferType() == FileTransfer.TransferType.FILENAME_UNCOMPRESSED;
		size = answer.getSize();
	}

	@Override
	public void moveTo(File targetFile) throws IOException {
		if (file != null) {
			// When the flag is set, the rename is skipped and the file is copied. Otherwise a
			// rename is tried first and copying is the fallback. After a copy the source file is
			// deleted.
			if (compressed || file.renameTo(targetFile) == false) {
				Comparisons.copyFile(file, targetFile, compressed);
				file.delete();
				file = targetFile;
			}
		}
	}

	@Override
	public long getSize() {
		return size;
	}

	protected boolean isCompressionAllowed() {
		return true;
	}

	@Override
	public String toString() {
		return new StringBuilder().append("SnapshotTransferResult").append("{file=").append(file).append(", errorMessage='").append(errorMessage)
			.append('\'').append('}').append(" ").append(super.toString()).toString();
	}

}
