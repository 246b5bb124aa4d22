package com.torrenex.profiling;

import java.io.ByteArrayOutputStream;

/**
 * A byte array stream whose buffer can be used without a copy; only the first size() bytes of it
 * are valid.
 */
public class ExposedByteStream extends ByteArrayOutputStream {
	public byte[] getBuffer() {
		return buf;
	}
}
