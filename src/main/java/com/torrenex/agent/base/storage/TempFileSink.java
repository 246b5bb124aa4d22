package com.torrenex.agent.base.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A file that the native sampler writes its recording into: it calls write for each block and
 * close at the end.
 */
public class TempFileSink {
	private final File file;
	private final OutputStream out;

	private TempFileSink(File file, OutputStream out) {
		this.file = file;
		this.out = out;
	}

	/**
	 * Opens the file for writing; with append the existing content is kept.
	 */
	public static TempFileSink open(File file, boolean append) throws IOException {
		return new TempFileSink(file, new FileOutputStream(file, append));
	}

	public void write(byte[] data, int offset, int length) throws IOException {
		out.write(data, offset, length);
	}

	public void close() throws IOException {
		out.close();
	}

	public File getFile() {
		return file;
	}
}
