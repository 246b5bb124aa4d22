/*
 * Copies streams with an optional byte limit, and builds output file names that carry a required
 * extension and, optionally, an index that avoids existing files.
 */
package com.torrenex.agent.base.trigger.action;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * stream copying and output file names for actions
 */
public class ActionIo {

	public static final int BUFFER_SIZE = 32 * 1024;

	public static long copy(InputStream in, OutputStream out) throws IOException {
		return copy(in, out, Long.MAX_VALUE);
	}

	public static long copy(InputStream in, OutputStream out, long maxBytes) throws IOException {
		byte buffer[] = new byte[BUFFER_SIZE];
		long totalBytes = 0L;
		int bytesRead = 0;
		// The limit is checked before each read, so nothing more is read once maxBytes is reached.
		// The last chunk is cut to fit: maxBytes 100 with a 32768-byte read writes 100 bytes and
		// returns 100, and the rest of that read is consumed but not written.
		for (; totalBytes < maxBytes && (bytesRead = in.read(buffer)) != -1; totalBytes += (long) bytesRead) {
			bytesRead = (int) Math.min(bytesRead, maxBytes - totalBytes);
			out.write(buffer, 0, bytesRead);
		}

		return totalBytes;
	}

	public static String uniqueFileName(String fileName, String extension, boolean appendIndex) {
		fileName = fileName.trim();
		if (fileName.equals(""))
			fileName = "dump";
		if (!fileName.endsWith(extension))
			fileName = fileName + extension;
		// The index goes before the extension and starts at 0: for heap with .hprof where
		// heap.0.hprof exists, the result is heap.1.hprof. Without appendIndex, an existing file
		// is not checked.
		if (appendIndex) {
			String trimmedFileName = fileName.substring(0, fileName.length() - extension.length());
			int index = 0;
			do {
				fileName = trimmedFileName + "." + index + extension;
				index++;
			} while ((new File(fileName)).exists());
		}
		return fileName;
	}
}
