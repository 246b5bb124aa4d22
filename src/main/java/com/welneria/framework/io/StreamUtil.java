package com.welneria.framework.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class StreamUtil {
	/**
	 * Copies length bytes (all bytes for a negative length) from in to out. The listener, if any,
	 * is not used here; with close set, both streams are closed afterwards.
	 */
	public static void copy(InputStream in, OutputStream out, Object listener, boolean close, long length) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			long remaining = length < 0 ? Long.MAX_VALUE : length;
			while (remaining > 0) {
				int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
				if (read < 0) {
					if (length >= 0) {
						throw new IOException("unexpected end of stream, " + remaining + " bytes missing");
					}
					break;
				}
				out.write(buffer, 0, read);
				remaining -= read;
			}
			out.flush();
		} finally {
			if (close) {
				in.close();
				out.close();
			}
		}
	}
}
