/*
 * Starts App in a child JVM with the agent jar, passing the library path as its only argument, and
 * checks the lines App and the agent print to the merged output. App registers itself through the
 * bridge methods, makes the launcher find the library in a fake installation tree, and attaches
 * it. It then prints the agent's state, so all checks run in the separate process.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.Agent;
import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.callee.SystemCallee;
import com.torrenex.agent.definitions.DefinitionManager;
import com.torrenex.agent.io.PortRequest;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A VM started with the agent answers the bridges of injected code, then the launcher finds the
 * other profiler's agent library (here the native stand-in) and attaches it with a free port.
 */
public class LauncherAttachTest {
	public static class App {
		public static void main(String[] args) throws Exception {
			// After registering, resolving App's internal name through the manager must give App's
			// Class.
			SystemCallee.__ejt_register(App.class);
			System.out.println("registered " + (DefinitionManager.getInstance().resolve(App.class.getName().replace('.', '/'), null) == App.class));
			// Two successive request ids must be non-empty and different.
			String id = SystemCallee.__ejt_getRequestId();
			System.out.println("request ids " + (!id.isEmpty() && !id.equals(SystemCallee.__ejt_getRequestId())));
			// The test expects the line "loaded demo.Loaded in 7 ms" in the output as a result of
			// this call.
			SystemCallee.__ejt_loadTime("demo.Loaded", 7);

			// Both directories start empty, so no agent library is found yet.
			File install = Files.createTempDirectory("install").toFile();
			File jvm = Files.createTempDirectory("jvm").toFile();
			JProfilerLauncher launcher = JProfilerLauncher.getInstance();
			launcher.locate(install, jvm);
			System.out.println("found before " + launcher.createConfig().isAgentFound());
			// DIR_PREFIX is private, so reflection is used to name the installation directories.
			Field prefix = JProfilerLauncher.class.getDeclaredField("DIR_PREFIX");
			prefix.setAccessible(true);
			// the stand-in as the other program's library, in the newer of two installations
			new File(jvm, prefix.get(null) + "9").mkdirs();
			File lib = new File(new File(jvm, prefix.get(null) + "12"), launcher.relativeAgentPath);
			lib.getParentFile().mkdirs();
			// The library is copied to the relative agent path below the directory ending in "12".
			Files.copy(new File(args[0]).toPath(), lib.toPath());
			System.out.println("found after " + launcher.createConfig().isAgentFound());

			// The listener prints the port it receives; the test expects it to equal the printed
			// attach result.
			JProfilerLauncher.setListener(port -> System.out.println("listener " + port));
			// The returned port is expected to be positive.
			int port = launcher.attach(new PortRequest(0, true));
			System.out.println("port " + port);
			System.out.println("agent stopped " + Agent.getInstance().isStopped());
			System.out.println("buffer class " + System.getProperty(ProfilerAgent.CONNECTED_BUFFER_CLASS_PROPERTY));
			// After the attach, resolving App is expected to throw ClassNotFoundException, which
			// prints "definitions reset".
			try {
				DefinitionManager.getInstance().resolve(App.class.getName().replace('.', '/'), null);
				System.out.println("definitions kept");
			} catch (ClassNotFoundException e) {
				System.out.println("definitions reset");
			}
		}
	}

	@Test
	void bridgesAnswerAndLauncherAttachesTheStandIn() throws Exception {
		// The library must already exist under the platform directory of the build output.
		File standIn = new File("target/classes/native/" + AgentFiles.getPlatformDirName() + "/libtorrenexagent.so");
		assertTrue(standIn.isFile(), standIn.getPath());
		// The child uses the java binary of the running runtime, with the agent given verbose=2 as
		// its option.
		Process p = new ProcessBuilder(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-javaagent:" + new File("target/torrenex-agent.jar").getAbsolutePath() + "=verbose=2",
				"-cp", new File("target/test-classes").getAbsolutePath(), App.class.getName(), standIn.getAbsolutePath()))
				.redirectErrorStream(true).start();
		// The output is read to its end before waitFor, so the child cannot block on a full pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		assertTrue(out.contains("registered true"), out);
		assertTrue(out.contains("request ids true"), out);
		assertTrue(out.contains("loaded demo.Loaded in 7 ms"), out);
		assertTrue(out.contains("found before false"), out);
		assertTrue(out.contains("found after true"), out);
		// Extracts the digits of the line "port N"; without such a line the whole output stays and
		// parseInt fails.
		String port = out.replaceAll("(?s).*\nport (\\d+)\n.*", "$1");
		assertTrue(Integer.parseInt(port) > 0, out);
		// The trailing newline ensures the whole port number matched, not just a prefix of a
		// longer one.
		assertTrue(out.contains("listener " + port + "\n"), out);
		// the library was loaded as an agent with the port in its options
		assertTrue(out.contains("loaded as agent (options \"port=" + port + "\")"), out);
		assertTrue(out.contains("agent stopped true"), out);
		assertTrue(out.contains("buffer class " + SystemCallee.class.getName()), out);
		assertTrue(out.contains("definitions reset"), out);
	}
}
