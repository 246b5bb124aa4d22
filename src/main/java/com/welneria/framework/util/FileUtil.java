/*
 * Provides a file copy that overwrites an existing target.
 */
package com.welneria.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * Copies a file, replacing the target.
	 */
	public static void copy(File source, File target) throws IOException {
		// An existing target is overwritten, while a missing source makes Files.copy throw.
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
