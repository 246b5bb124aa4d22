package com.torrenex.agent.protocol;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

/**
 * The output side of an agent connection after the handshake. Messages are written through a
 * buffer and reach the other side when the writer flushes.
 */
public class EncodingOutputStream extends BufferedOutputStream {
	public EncodingOutputStream(OutputStream out) {
		super(out, 16 * 1024);
	}
}
