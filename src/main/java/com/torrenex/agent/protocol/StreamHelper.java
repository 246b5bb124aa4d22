package com.torrenex.agent.protocol;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Stream form of values that may be null.
 */
public class StreamHelper {

	private StreamHelper() {
	}

	/**
	 * Writes a flag whether the string is there, then the string.
	 */
	public static void writeString(DataOutput out, String value) throws IOException {
		out.writeBoolean(value != null);
		if (value != null) {
			out.writeUTF(value);
		}
	}

	/**
	 * Reads what {@link #writeString} wrote.
	 */
	public static String readString(DataInput in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}
}
