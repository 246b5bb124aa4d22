/*
 * Turns request files found in a directory into profiling actions on the running server.
 * processRequests matches each file name against a prefix and deletes the file. It then starts a
 * timed JVMTI CPU and thread sample, a heap dump or a thread dump, or switches an in-process
 * stack-sampling thread on or off. Dumps, samples and the final tree write all run on one lazily
 * created worker executor. Their numbered results go into a "profile" subdirectory and, for the
 * async methods, are handed to a FinishedListener. The volatile samplingEnabled flag is shared
 * between processRequests and the sampling thread.
 */
package com.torrenex.profiling;

import com.install4j.api.Util;
import com.welneria.framework.util.FileUtil;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.agent.base.AgentComponents;
import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.integration.NativeAgentLoader;
import com.torrenex.agent.integration.JvmtiSampler;
import com.torrenex.agent.integration.VmDiagnostics;
import com.torrenex.agent.base.trigger.action.HeapDumpAction;
import com.torrenex.agent.io.ProfileSampler;
import com.torrenex.agent.sampling.SampleTree;
import com.torrenex.agent.sampling.SamplerThread.FrameFilter;
import com.torrenex.agent.sampling.SamplingFilter;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.agent.threading.NamedThreadFactory;
import com.torrenex.common.Config;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class InternalProfiler {
	private static final String SAMPLE_PREFIX = "sample_server";
	private static final String HEAP_PREFIX = "heap_server";
	private static final String THREAD_PREFIX = "thread_server";
	private static final String SAMPLE_ON = "sample_agent_on";
	private static final String SAMPLE_OFF = "sample_agent_off";
	private static final long SAMPLE_MILLIS = 10;
	private static boolean initialized = false;
	/**
	 * Volatile so that a change made by processRequests is seen by the running sampling loop on
	 * its next check.
	 */
	private static volatile boolean samplingEnabled;
	private static ExecutorService executor;

	public static void sampleAsync(final int seconds, final File dir, final FinishedListener listener) throws IOException {
		submit(() -> {
			try {
				initialize();
				ProfileSampler profileSampling = new ProfileSampler(seconds, true);
				profileSampling.setCpuEnabled(true);
				profileSampling.setThreadsEnabled(true);
				// get() blocks the worker thread until the sample of the given length is finished,
				// which delays any other queued task.
				File file = JvmtiSampler.sample(profileSampling).get();
				File profilerFile;
				profilerFile = nextFile(dir, ".jps");
				FileUtil.copy(file, profilerFile);
				file.delete();
				listener.finished(profilerFile);
			} catch (Throwable e) {
				VmRegistry.INTERNAL_LOGGER.error("during internal sampling", e);
			}
		});

	}

	/**
	 * Returns the first unused name, such as torrenex1.jps, then torrenex2.jps. The loop has no
	 * upper bound. Tasks pick names and write files on the one worker thread, so two tasks here
	 * never pick the same name.
	 */
	private static File nextFile(final File dir, String suffix) {
		for (int i = 1; true; i++) {
			File result = new File(dir, "torrenex" + i + suffix);
			if (!result.exists()) {
				return result;
			}
		}

	}

	/**
	 * Synchronized, so concurrent first calls still create exactly one executor.
	 */
	private static synchronized void submit(Runnable r1) {
		if (executor == null) {
			executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("internal_profiler", false, 5));
		}
		executor.submit(r1);
	}

	/**
	 * The setup runs once per process: it sets the agent library dir and, on Windows, prepends the
	 * agent library path. Failing to load the runtime library is ignored.
	 */
	private static synchronized void initialize() {
		if (!initialized) {
			AgentFiles.setLibraryDir(new File(Config.getInstallDir(), "agent/lib"));
			if (Util.isWindows()) {
				NativeAgentLoader.prependLibraryPath(NativeAgentLoader.agentLibraryFile());
				try {
					System.loadLibrary("msvcr71");
				} catch (Throwable e) {
				}
			}
		}
		initialized = true;
	}

	public static void heapDumpAsync(final File dir, final FinishedListener listener) {
		submit(() -> {
			final File file = nextFile(dir, ".hprof");
			try {
				HeapDumpAction.saveHeapDump(VmRegistry.INTERNAL_LOGGER::error, file.getAbsolutePath(), true);
				listener.finished(file);
			} catch (Exception e) {
				VmRegistry.INTERNAL_LOGGER.error("during internal heap dump", e);
			}
		});
	}

	public static void threadDumpAsync(final File dir, final FinishedListener listener) {
		submit(() -> {
			initialize();
			try {
				VmDiagnostics.DumpStream ds = VmDiagnostics.threadDump();
				File file = nextFile(dir, ".txt");
				try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
					raf.write(ds.toByteArray());
				}
				listener.finished(file);
			} catch (Throwable e) {
				VmRegistry.INTERNAL_LOGGER.error("during internal thread dump", e);
			}
		});

	}

	/**
	 * Reads the files of the request directory; anything that is not a regular file, or has no
	 * known prefix, is left alone. Any Throwable is logged, which ends the loop for the remaining
	 * files.
	 */
	public static void processRequests(final File dir, final File[] files) {
		try {
			for (File file : files) {
				String name = file.getName();
				if (file.isFile()) {
					if (name.startsWith(SAMPLE_PREFIX)) {
						// A name of the form "sample_server_60" samples for 60 seconds.
						// "sample_server" alone, or a suffix that fails to parse such as
						// "sample_server_x", keeps the 180-second default.
						int seconds = 180;
						if (name.startsWith(SAMPLE_PREFIX + "_")) {
							String timeString = name.substring(SAMPLE_PREFIX.length() + 1);
							try {
								seconds = Integer.parseInt(timeString);
							} catch (Throwable e) {
								// ignore
							}
						}
						// The request file is deleted before the work starts, so a later scan of
						// the directory does not handle the same request again.
						file.delete();
						VmRegistry.INTERNAL_LOGGER.info("internal sampling for " + seconds + " seconds");
						sampleAsync(seconds, profileDir(dir), result -> VmRegistry.INTERNAL_LOGGER.info("finished internal sampling: " + result.getAbsolutePath()));
					} else if (name.startsWith(HEAP_PREFIX)) {
						file.delete();
						// This listener does nothing, so a successful heap dump is not logged.
						heapDumpAsync(profileDir(dir), result -> {
						});
					} else if (name.startsWith(THREAD_PREFIX)) {
						file.delete();
						threadDumpAsync(profileDir(dir), result -> VmRegistry.INTERNAL_LOGGER.info("internal thread dump: " + result.getAbsolutePath()));
					} else if (name.startsWith(SAMPLE_ON)) {
						file.delete();
						VmRegistry.INTERNAL_LOGGER.info("switch on internal agent sampling");
						// If sampling is already on, a second "on" request starts no extra thread.
						if (!samplingEnabled) {
							samplingEnabled = true;
							new NamedThreadFactory("internal_agent_sampling", true, 5).newThread(() -> sampleAgent(profileDir(dir))).start();
						}
					} else if (name.startsWith(SAMPLE_OFF)) {
						file.delete();
						VmRegistry.INTERNAL_LOGGER.info("switch off internal agent sampling");
						// Clearing the flag ends the sampling loop at its next check, after which
						// the collected trees are written.
						samplingEnabled = false;
					}
				}
			}
		} catch (Throwable e) {
			VmRegistry.INTERNAL_LOGGER.error("during internal sampling check", e);
		}
	}

	/**
	 * Runs on its own thread while sampling is enabled: every SAMPLE_MILLIS the stacks of all
	 * threads of this VM go into one SampleTree per thread, each frame's class and method name
	 * mapped through AgentComponents (the ProGuard mapping). Switched off, the trees are written as
	 * text (torrenexN.tree.txt), one line per node with its time.
	 */
	private static void sampleAgent(File dir) {
		// every frame is kept (SamplingFilter.create's filters would load the agent's SamplerThread)
		SamplingFilter filter = new SamplingFilter(0, false) {
			@Override
			protected FrameFilter lookupFilter(String name) {
				return FrameFilter.UNFILTERED;
			}
		};
		SamplingTreeNode key = new SamplingTreeNode();
		// Insertion order keeps threads in the order first seen, which is the order they appear in
		// the output file.
		Map<Thread, SampleTree> trees = new LinkedHashMap<>();
		// Taken before the loop, so the first sample's weight covers only the time since this
		// point.
		long last = System.nanoTime();
		while (isSamplingEnabled()) {
			long now = System.nanoTime();
			for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
				StackTraceElement[] stack = entry.getValue();
				for (int i = 0; i < stack.length; i++) {
					String className = stack[i].getClassName();
					// Stack elements are replaced in the array itself, so the tree stores the
					// mapped class and method names.
					stack[i] = new StackTraceElement(AgentComponents.className(className), AgentComponents.methodName(className, stack[i].getMethodName(), null), stack[i].getFileName(), stack[i].getLineNumber());
				}
				// Each stack is weighted by the nanoseconds since the previous round. With a 10 ms
				// sleep that is about 10,000,000 ns plus the time needed to read all stacks.
				trees.computeIfAbsent(entry.getKey(), thread -> new SampleTree(now, null, thread.getName())).addStack(filter, stack, now - last, key);
			}
			last = now;
			try {
				Thread.sleep(SAMPLE_MILLIS);
			} catch (InterruptedException e) {
				// An interrupt stops sampling like the flag does, and the trees collected so far
				// are still written.
				break;
			}
		}
		// The write runs on the worker executor, so its file name is picked on the same thread as
		// the other outputs.
		submit(() -> {
			try {
				StringBuilder text = new StringBuilder();
				trees.values().forEach(tree -> text.append(tree.getContext()).append(": ").append(tree.getTree()));
				File file = nextFile(dir, ".tree.txt");
				Files.writeString(file.toPath(), text);
				VmRegistry.INTERNAL_LOGGER.info("internal agent sampling: " + file.getAbsolutePath());
			} catch (Throwable e) {
				VmRegistry.INTERNAL_LOGGER.error("during internal agent sampling", e);
			}
		});
	}

	public static boolean isSamplingEnabled() {
		return samplingEnabled;
	}

	/**
	 * The result of mkdirs is not checked, so the directory path is returned even if it could not
	 * be created.
	 */
	private static File profileDir(File dir) {
		File result = new File(dir, "profile");
		result.mkdirs();
		return result;
	}

	public static interface FinishedListener {
		void finished(File result);
	}

}
