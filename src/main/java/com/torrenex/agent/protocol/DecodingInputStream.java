package com.torrenex.agent.protocol;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * The input side of an agent connection after the handshake. Messages are read through a buffer.
 */
public class DecodingInputStream extends BufferedInputStream {
	public DecodingInputStream(InputStream in) {
		super(in, 16 * 1024);
	}
}
