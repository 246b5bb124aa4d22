/*
 * Forwards bytes to the wrapped stream and runs each through a CRC-32, whose value getChecksum
 * returns.
 */
package com.torrenex.agent.base.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Passes bytes on and keeps a CRC-32 checksum of all bytes written.
 */
public class ChecksumOutputStream extends FilterOutputStream {
	private final CRC32 checksum = new CRC32();

	public ChecksumOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(int b) throws IOException {
		checksum.update(b);
		out.write(b);
	}

	/**
	 * Overridden so a whole range reaches the wrapped stream in one call, not byte by byte.
	 */
	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		checksum.update(b, off, len);
		out.write(b, off, len);
	}

	public long getChecksum() {
		return checksum.getValue();
	}
}
