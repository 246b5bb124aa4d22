package com.torrenex.agent.message;

import java.io.File;
import java.io.IOException;

/**
 * A message that has received a file.
 */
public interface FileReceiver {
	/**
	 * Moves the received file to its final place.
	 */
	void moveTo(File targetFile) throws IOException;

	/**
	 * @return the number of bytes received
	 */
	long getSize();
}
