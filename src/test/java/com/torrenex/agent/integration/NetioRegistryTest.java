/*
 * Writes four method lines to a temp file, points the system property at it, and indexes the
 * loaded entries by class name to check how file lines merge with the default list. The property
 * is cleared in a finally block, so later code sees only the defaults.
 */
package com.torrenex.agent.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetioRegistryTest {

	@Test
	void fileLinesMergeIntoTheDefaults(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("netio.txt");
		// The lines are a class plus method, a class with a wildcard, a class plus method with a
		// descriptor, and a line with no dot.
		Files.writeString(file, "java.net.SocketInputStream.read\ncom.example.Wire.*\ncom.example.Pipe.pump(I)V\nnodot\n");
		System.setProperty("torrenex.netioMethods", file.toString());
		Map<String, NetioRegistry> byClass = new HashMap<>();
		try {
			for (NetioRegistry entry : NetioRegistry.loadNetioMethods()) {
				byClass.put(entry.getClassName(), entry);
			}
		} finally {
			System.clearProperty("torrenex.netioMethods");
		}
		// a name-only line replaces the default read([BII)I
		NetioRegistry.NetioMethod read = byClass.get("java.net.SocketInputStream").getMethods().iterator().next();
		assertEquals(1, byClass.get("java.net.SocketInputStream").getMethods().size());
		assertEquals("read", read.getMethodName());
		assertNull(read.getDescriptor());
		// A wildcard line gives an entry with no methods listed.
		assertTrue(byClass.get("com.example.Wire").getMethods().isEmpty());
		// The descriptor after the method name is kept for that method.
		assertEquals("(I)V", byClass.get("com.example.Pipe").getMethods().iterator().next().getDescriptor());
		// Default classes that the file does not mention are still present.
		assertTrue(byClass.containsKey("sun.nio.ch.SelectorImpl"));
	}
}
