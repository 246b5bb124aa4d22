package com.torrenex.data.file;

import java.io.File;

/**
 * Snapshot files saved by the server live in one directory.
 */
public class SnapshotFile {
	private static volatile File snapshotDirectory;

	public static void setSnapshotDirectory(File directory) {
		snapshotDirectory = directory;
	}
}
