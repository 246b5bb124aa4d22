package com.torrenex.agent.protocol;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Sends a file from the agent to the server within a message. When both sides see the same temp
 * directory (the connection's attribute "tempFileTransfer" is "true", see the temp file transfer
 * command), only the file's name is sent and the server takes the file from there; otherwise its
 * content is sent, gzip-compressed if compression is allowed. A file sent by name with
 * compression allowed is compressed by the receiver when it moves the file into place, so that
 * the stored file is the same either way.
 */
public class FileTransfer {

	public enum TransferType {
		ERROR,
		CONTENT,
		FILENAME,
		FILENAME_UNCOMPRESSED
	}

	/**
	 * What the receiver got: the file or an error message.
	 */
	public static class Answer {
		private final TransferType transferType;
		private final File file;
		private final String errorMessage;
		private final long size;

		Answer(TransferType transferType, File file, String errorMessage, long size) {
			this.transferType = transferType;
			this.file = file;
			this.errorMessage = errorMessage;
			this.size = size;
		}

		public TransferType getTransferType() {
			return transferType;
		}

		public File getFile() {
			return file;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public long getSize() {
			return size;
		}
	}

	private FileTransfer() {
	}

	/**
	 * Writes the file, or the error message if there is one or no file.
	 */
	public static TransferType send(ConfigContext config, DataOutputStream dos, String errorMessage, File file, boolean compressionAllowed) throws IOException {
		if (errorMessage != null || file == null || !file.isFile()) {
			dos.writeByte(TransferType.ERROR.ordinal());
			dos.writeUTF(errorMessage != null ? errorMessage : "no file " + file);
			return TransferType.ERROR;
		}
		if ("true".equals(config.getAttribute("tempFileTransfer"))) {
			TransferType type = compressionAllowed ? TransferType.FILENAME_UNCOMPRESSED : TransferType.FILENAME;
			dos.writeByte(type.ordinal());
			dos.writeUTF(file.getAbsolutePath());
			return type;
		}
		dos.writeByte(TransferType.CONTENT.ordinal());
		File sent = file;
		if (compressionAllowed) {
			sent = File.createTempFile("torrenex", ".gz");
			try (InputStream in = new FileInputStream(file); OutputStream out = new GZIPOutputStream(new FileOutputStream(sent))) {
				throwIfFailed(copy(in, out, Long.MAX_VALUE));
			} catch (IOException e) {
				sent.delete();
				throw e;
			}
		}
		try (InputStream in = new FileInputStream(sent)) {
			dos.writeLong(sent.length());
			throwIfFailed(copy(in, dos, sent.length()));
		} finally {
			if (sent != file) {
				sent.delete();
			}
		}
		return TransferType.CONTENT;
	}

	/**
	 * Reads what {@link #send} wrote. Content is written to the transfer target, or to a temp file
	 * if there is none. If the content can not be stored, the rest of it is still read, so that
	 * the stream stays usable.
	 */
	public static Answer receive(ConfigContext config, DataInputStream dis, File transferTarget) throws IOException {
		int ordinal = dis.readByte();
		if (ordinal < 0 || ordinal >= TransferType.values().length) {
			config.setBroken(true);
			throw new IOException("unknown transfer type " + ordinal);
		}
		TransferType type = TransferType.values()[ordinal];
		switch (type) {
			case ERROR:
				return new Answer(type, null, dis.readUTF(), 0);
			case FILENAME:
			case FILENAME_UNCOMPRESSED: {
				File file = new File(dis.readUTF());
				if (!file.canRead()) {
					return new Answer(type, null, "cannot read " + file, 0);
				}
				return new Answer(type, file, null, file.length());
			}
			default: {
				long size = dis.readLong();
				File file = transferTarget;
				OutputStream out;
				IOException writeError = null;
				try {
					if (file == null || file.isDirectory()) {
						// a directory target (the agent's cache) gets a file of its own in it
						file = File.createTempFile("torrenex", ".snapshot", file);
					}
					out = new FileOutputStream(file);
				} catch (IOException e) {
					writeError = e;
					out = OutputStream.nullOutputStream();
				}
				try {
					IOException copyError = copy(dis, out, size);
					if (writeError == null) {
						writeError = copyError;
					}
				} catch (IOException e) {
					config.setBroken(true);
					throw e;
				} finally {
					out.close();
				}
				if (writeError != null) {
					if (file != null) {
						file.delete();
					}
					return new Answer(type, null, "cannot write " + file + ": " + writeError.getMessage(), size);
				}
				return new Answer(type, file, null, size);
			}
		}
	}

	private static void throwIfFailed(IOException writeError) throws IOException {
		if (writeError != null) {
			throw writeError;
		}
	}

	/**
	 * Copies max bytes (all with Long.MAX_VALUE). Bytes that can not be written are still read.
	 *
	 * @return the error of the first failed write, null if all were written
	 * @throws IOException if reading fails or the input ends early
	 */
	private static IOException copy(InputStream in, OutputStream out, long max) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long remaining = max;
		IOException writeError = null;
		while (remaining > 0) {
			int read = in.read(buffer, 0, (int)Math.min(buffer.length, remaining));
			if (read < 0) {
				if (max != Long.MAX_VALUE) {
					throw new IOException("stream ended " + remaining + " bytes early");
				}
				break;
			}
			remaining -= read;
			if (writeError == null) {
				try {
					out.write(buffer, 0, read);
				} catch (IOException e) {
					writeError = e;
				}
			}
		}
		return writeError;
	}
}
