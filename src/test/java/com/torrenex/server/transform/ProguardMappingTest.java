/*
 * Writes a ProGuard mapping file and loads it with ProguardMapping.load, then resolves names
 * through AgentComponents as the agent does. Class names map from the right-hand side of each
 * arrow back to the left, and names without an entry come back unchanged. Method lookup takes the
 * short class name, the short method name and a descriptor written with short class names. This
 * separates the two methods of a.a that share the short name a.
 */
package com.torrenex.server.transform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torrenex.agent.base.AgentComponents;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mapping as the agent applies it: through the @AgentComponent transformers it finds.
 */
class ProguardMappingTest {

	@Test
	void mapsClassAndMethodNamesBack(@TempDir Path dir) throws Exception {
		Path file = dir.resolve("mapping.txt");
		// Class lines read "full -> short:"; member lines are indented and may start with a
		// "first:last:" line range before the signature.
		Files.writeString(file, String.join("\n",
				"com.example.Order -> a.a:",
				"    int count -> a",
				"    10:12:void add(com.example.Item) -> a",
				"    14:20:com.example.Item[] items(int,com.example.Item[][]) -> a",
				"    22:22:java.lang.String name() -> b",
				"com.example.Item -> a.b:",
				"    5:5:void <init>() -> <init>",
				""));
		// Loading changes what the static lookups of AgentComponents return, so the assertions
		// below read state left behind by this call.
		ProguardMapping.load(file.toFile());
		assertEquals("com.example.Order", AgentComponents.className("a.a"));
		assertEquals("com.example.Item", AgentComponents.className("a.b"));
		assertEquals("x.Unmapped", AgentComponents.className("x.Unmapped"));
		// In (La/b;)V the parameter a/b is Item's short name, so this matches
		// add(com.example.Item) and not items, which has the same short name.
		assertEquals("add", AgentComponents.methodName("a.a", "a", "(La/b;)V"));
		// (I[[La/b;)[La/b; is int and Item[][] returning Item[], the signature of items.
		assertEquals("items", AgentComponents.methodName("a.a", "a", "(I[[La/b;)[La/b;"));
		assertEquals("name", AgentComponents.methodName("a.a", "b", "()Ljava/lang/String;"));
		// No member of a.a maps to c, so the name is returned as given.
		assertEquals("c", AgentComponents.methodName("a.a", "c", "()V"));
	}
}
