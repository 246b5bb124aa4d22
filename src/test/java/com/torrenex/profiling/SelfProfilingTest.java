/*
 * Shares one server across the class: it is started before all tests and closed after them. Each
 * test drops an empty request file into the data directory, waits for the output the server writes
 * under profile, and where it checks, expects the request file to be removed. All outputs are
 * named torrenex1 with different extensions, so the tests do not overwrite each other's results.
 */
package com.torrenex.profiling;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.server.TestServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Request files dropped into the data directory of a running server.
 */
class SelfProfilingTest {

	/**
	 * A static TempDir lasts for the whole class, and data is a subdirectory of it, so the mapping
	 * file sits outside the data directory.
	 */
	@TempDir
	static Path dir;

	static TestServer server;
	static File data;

	@BeforeAll
	static void start() throws Exception {
		data = dir.resolve("data").toFile();
		// the server's own class that samples, with its sampling method, under made-up original names
		Path mapping = Files.writeString(dir.resolve("mapping.txt"), "com.example.Profiler -> com.torrenex.profiling.InternalProfiler:\n    1:999:void sample(java.io.File) -> sampleAgent\n");
		server = new TestServer(data, "proguardMapping=" + mapping);
	}

	@AfterAll
	static void stop() {
		server.close();
	}

	@Test
	void heapAndThreadDumpRequests() throws Exception {
		assertTrue(server.started);
		Files.createFile(data.toPath().resolve("heap_server"));
		Files.createFile(data.toPath().resolve("thread_server"));
		File heapDump = new File(data, "profile/torrenex1.hprof");
		File threadDump = new File(data, "profile/torrenex1.txt");
		waitFor(heapDump, threadDump);
		// The first 12 bytes of the heap dump must be the text at the start of the HPROF file
		// header.
		assertTrue(new String(Files.readAllBytes(heapDump.toPath()), 0, 12).startsWith("JAVA PROFILE"));
		// The thread dump must list a thread named internal_profiler_requests, in quotes as thread
		// names are printed.
		assertTrue(Files.readString(threadDump.toPath()).contains("\"internal_profiler_requests\""));
		assertTrue(!new File(data, "heap_server").exists() && !new File(data, "thread_server").exists());
	}

	@Test
	void samplingRequest() throws Exception {
		Files.createFile(data.toPath().resolve("sample_server_2"));
		File sampling = new File(data, "profile/torrenex1.jps");
		waitFor(sampling);
		assertTrue(!new File(data, "sample_server_2").exists());
	}

	@Test
	void agentSamplingRequests() throws Exception {
		File tree = new File(data, "profile/torrenex1.tree.txt");
		Files.createFile(data.toPath().resolve("sample_agent_on"));
		// Sampling runs for five seconds between the on and off requests, so the tree has time to
		// catch the sampling method.
		Thread.sleep(5000);
		Files.createFile(data.toPath().resolve("sample_agent_off"));
		waitFor(tree);
		// The tree prints the sampling method under the name from the mapping file, not the
		// server's own name.
		assertTrue(Files.readString(tree.toPath()).contains("com.example.Profiler.sample ("));
	}

	/**
	 * One 60-second deadline covers all the files together, not each file. The check polls every
	 * 200 ms and fails with a message naming the first file still missing.
	 */
	private static void waitFor(File... files) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		for (File file : files) {
			while (!file.isFile() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertTrue(file.isFile(), file + " written");
		}
	}
}
