package com.welneria.framework.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream copying.
 */
public class StreamUtil {

	private StreamUtil() {
	}

	/**
	 * Copies exactly length bytes.
	 *
	 * @param buffer the buffer to copy through, null for a new one
	 * @param close  whether both streams are closed afterwards
	 * @throws EOFException if the input ends before length bytes
	 */
	public static void copy(InputStream in, OutputStream out, byte[] buffer, boolean close, long length) throws IOException {
		try {
			if (buffer == null) {
				buffer = new byte[64 * 1024];
			}
			long remaining = length;
			while (remaining > 0) {
				int read = in.read(buffer, 0, (int)Math.min(buffer.length, remaining));
				if (read < 0) {
					throw new EOFException(remaining + " of " + length + " bytes missing");
				}
				out.write(buffer, 0, read);
				remaining -= read;
			}
		} finally {
			if (close) {
				try {
					in.close();
				} finally {
					out.close();
				}
			}
		}
	}
}
