package com.welneria.framework.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read (and skipped) so far.
 */
public class CountingInputStream extends FilterInputStream {
	private long position;

	public CountingInputStream(InputStream in) {
		super(in);
	}

	/**
	 * @return the number of bytes read so far
	 */
	public long getPosition() {
		return position;
	}

	@Override
	public int read() throws IOException {
		int b = super.read();
		if (b >= 0) {
			position++;
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int count = super.read(b, off, len);
		if (count > 0) {
			position += count;
		}
		return count;
	}

	@Override
	public long skip(long n) throws IOException {
		long skipped = super.skip(n);
		position += skipped;
		return skipped;
	}

	@Override
	public boolean markSupported() {
		return false;
	}
}
