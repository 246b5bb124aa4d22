/*
 * Checks that loading an agent library from a file that does not exist returns false and leaves
 * java.library.path at its earlier value.
 */
package com.torrenex.agent.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NativeAgentLoaderTest {

	@Test
	void failedLoadLeavesLibraryPathAsItWas(@TempDir Path dir) {
		// Saved first so any change the load attempt leaves behind shows up in the comparison.
		String before = System.getProperty("java.library.path");
		File missing = dir.resolve("libmissing.so").toFile();
		assertFalse(NativeAgentLoader.loadAgentWithLibraryPath(missing.getAbsolutePath(), dir.toFile(), "port=1"));
		assertEquals(before, System.getProperty("java.library.path"));
	}
}
