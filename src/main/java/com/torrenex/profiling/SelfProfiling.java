package com.torrenex.profiling;

import com.torrenex.common.Settings;
import com.torrenex.server.transform.ProguardMapping;
import com.torrenex.server.vm.VmRegistry;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Self-profiling of the server, started with the server: loads the ProGuard mapping of the server's
 * own classes when the setting proguardMapping names one, and looks into the request directory
 * every few seconds, handing the files found there to InternalProfiler.processRequests (which
 * writes its results to the directory's "profile" subdirectory).
 */
public class SelfProfiling {
	public static final String MAPPING_SETTING = "proguardMapping";
	static final long SCAN_SECONDS = 3;

	private static ScheduledExecutorService scanner;
	private static volatile File requestDir;

	/**
	 * A second start (another server in the same VM) moves the scan to its directory.
	 */
	public static synchronized void start(File dir) {
		requestDir = dir;
		String mapping = Settings.getString(MAPPING_SETTING, null);
		if (mapping != null) {
			ProguardMapping.load(new File(mapping));
		}
		if (scanner == null) {
			scanner = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "internal_profiler_requests");
				thread.setDaemon(true);
				return thread;
			});
			scanner.scheduleWithFixedDelay(SelfProfiling::scan, SCAN_SECONDS, SCAN_SECONDS, TimeUnit.SECONDS);
		}
		VmRegistry.INTERNAL_LOGGER.info("looking for internal profiling requests in " + dir.getAbsolutePath());
	}

	private static void scan() {
		File dir = requestDir;
		File[] files = dir.listFiles();
		if (files != null && files.length > 0) {
			InternalProfiler.processRequests(dir, files);
		}
	}
}
