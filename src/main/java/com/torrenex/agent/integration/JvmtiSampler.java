/*
 * Runs JVMTI stack-sampling recordings on one background worker and manages the native filters and
 * interception method ids. sample submits a task that loads the native agent once and registers
 * the network I/O methods from NetioRegistry. The task then applies filters according to whether
 * the recording is full, records into a temp file and returns that file. submit runs other work on
 * the same worker, so all tasks run one at a time in submission order. The flags recording and
 * jvmtiFilterSet track which filter set is installed so it is re-sent only when it changes.
 * shutdownAndWait stops the worker permanently.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.storage.TempFileSink;
import com.torrenex.agent.callee.JvmtiCallee;
import com.torrenex.agent.config.recording.FilterEntry;
import com.torrenex.agent.config.recording.FilterType;
import com.torrenex.agent.config.recording.PackageEntry;
import com.torrenex.agent.config.recording.SamplingMode;
import com.torrenex.agent.config.recording.SamplingOptions;
import com.torrenex.agent.io.ProfileSampler;
import com.torrenex.agent.threading.NamedThreadFactory;
import com.torrenex.agent.sampling.SamplerThread;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Sampling via JVMTI
 */
public class JvmtiSampler {
	public interface SamplingListener {
		void onRecordingStart(ProfileSampler sampler);

		void onRecordingEnd(ProfileSampler sampler);
	}

	/**
	 * Volatile because setSamplingOptions writes it from a caller thread while applyFilters reads
	 * it on the worker.
	 */
	private static volatile SamplingOptions samplingOptions = new SamplingOptions().initDefault();
	private static volatile boolean recording;
	private static volatile boolean jvmtiFilterSet;

	/**
	 * A single thread with an unbounded deque: tasks never run in parallel and are queued rather
	 * than rejected until shutdown.
	 */
	private static ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 60, TimeUnit.SECONDS,
			new LinkedBlockingDeque<Runnable>(),
			new NamedThreadFactory("_torrenex_jvmti", false, 10, AgentLog.threadGroup));
	static {
		// the 60 s keep-alive applies to the single worker, so an idle agent doesn't keep the VM from exiting
		executor.allowCoreThreadTimeOut(true);
	}
	private static boolean jvmtiEnabled = false;
	private static boolean netioEnabled = false;
	private static String agentArgs = "";
	private static SamplingListener listener;
	/**
	 * Caches interception method ids by name so the native side creates at most one id per stored
	 * name.
	 */
	private static ConcurrentHashMap<String, Long> methodIds = new ConcurrentHashMap<String, Long>();

	public static void setListener(SamplingListener listener) {
		com.torrenex.agent.integration.JvmtiSampler.listener = listener;
	}
	
	/**
	 * shutdown lets tasks already queued finish but takes no new ones; the wait is bounded at 60
	 * minutes, and an interrupt restores the thread's interrupt flag and returns early.
	 */
	static void shutdownAndWait() {
		executor.shutdown();
		AgentLog.info("Waiting for JVMTI recording to terminate");
		try {
			executor.awaitTermination(60, TimeUnit.MINUTES);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Thread.currentThread().interrupt();
		}
		AgentLog.info("Finished waiting for JVMTI recording");
	}

	/**
	 * Do single JVM stacktrace sampling
	 * 
	 * @return future
	 */
	public static Future<File> sample(final ProfileSampler sampler) {
		return executor.submit(new Callable<File>() {
			public File call() throws Exception {
				// A load failure reaches the caller as an ExecutionException from Future.get.
				if (!enableJvmti()) {
					throw new Exception("could not enable JVMTI");
				}
				applyFilters(sampler);
				// On success the temp file is returned to the caller and is not deleted here.
				File f = File.createTempFile("perf", ".jps");
				if (listener != null) {
					listener.onRecordingStart(sampler);
				}
				// If recording throws, done stays false and the partial file is deleted;
				// onRecordingEnd fires in either case.
				boolean done = false;
				try {
					AgentLog.info("Starting full JVMTI sampling");
					// The duration is multiplied by 1000 before it is passed on, so 30 becomes
					// 30000.
					JvmtiCallee.record(sampler.getDuration() * 1000, sampler.getOptions(), sampler.getFlags(),
							TempFileSink.open(f, true));
					AgentLog.info("Finished full JVMTI sampling");
					done = true;
				} finally {
					if (listener != null) {
						listener.onRecordingEnd(sampler);
					}
					if (!done) {
						f.delete();
					}
				}
				return f;
			}			
		});
	}

	public static <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}

	/**
	 * A full recording installs the "com.torrenex" filter once and clears recording, so the next
	 * partial sampling reapplies the option filters. A partial sampling clears jvmtiFilterSet, so
	 * the next full recording reinstalls its filter.
	 */
	private static void applyFilters(ProfileSampler sampler) {
		if (sampler.isFullRecording()) {
			recording = false;
			if (!jvmtiFilterSet) {
				jvmtiFilterSet = true;
				JvmtiCallee.setFilters(new String[] { "com.torrenex" }, true, new String[] {}, true);
			}
		} else {
			jvmtiFilterSet = false;
			if (!recording) {
				recording = true;
				// set the filters only once
				if (samplingOptions.getSamplingMode() == SamplingMode.INCLUSIVE) {
					// Inclusive mode: the include entries become the include list, and
					// SamplerThread.ignoredPrefixes are passed as exclusions.
					List<String> includeEntries = new ArrayList<String>();
					for (PackageEntry entry : samplingOptions.getIncludeEntries()) {
						includeEntries.add(entry.getContent());
					}
					JvmtiCallee.setFilters(includeEntries.toArray(new String[includeEntries.size()]), true,
							SamplerThread.ignoredPrefixes, false);
				} else {
					// Other modes: COMPACT entries go to the include list, and every other filter
					// type goes to the exclude list.
					List<String> includeEntries = new ArrayList<String>();
					List<String> excludeEntries = new ArrayList<String>();
					for (FilterEntry entry : samplingOptions.getFilterEntries()) {
						if (entry.getFilterType() == FilterType.COMPACT) {
							includeEntries.add(entry.getContent());
						} else {
							excludeEntries.add(entry.getContent());
						}
					}
					JvmtiCallee.setFilters(includeEntries.toArray(new String[includeEntries.size()]), false,
							excludeEntries.toArray(new String[excludeEntries.size()]), false);
				}
			}
		}
	}

	/**
	 * jvmtiEnabled is set before the load, so a failed load is never retried and every later call
	 * returns the same stored false.
	 */
	private static boolean enableJvmti() {
		if (!jvmtiEnabled) {
			jvmtiEnabled = true;
			AgentLog.info("Enabling JVMTI");
			netioEnabled = NativeAgentLoader.loadAgent(agentArgs);
			if (netioEnabled) {
				Collection<NetioRegistry> netioMethods = NetioRegistry.loadNetioMethods();
				for (NetioRegistry nm : netioMethods) {
					// A class with no listed methods is registered with null name and descriptor
					// arrays.
					if (nm.getMethods().isEmpty()) {
						JvmtiCallee.addNetioClass(nm.getClassName(), null, null);
					} else {
						String methodNames[] = new String[nm.getMethods().size()];
						String methodDescriptors[] = new String[nm.getMethods().size()];
						// Names and descriptors are filled in parallel, with matching entries at
						// the same index; a descriptor may be null.
						int idx = 0;
						for (NetioRegistry.NetioMethod m : nm.getMethods()) {
							methodNames[idx] = m.getMethodName();
							methodDescriptors[idx] = m.getDescriptor();
							idx++;
						}
						JvmtiCallee.addNetioClass(nm.getClassName(), methodNames, methodDescriptors);
					}
				}
			}
		}
		return netioEnabled;
	}

	public static void setAgentArgs(String agentArgs) {
		// The field is reset to "" first, so the separator branch never adds a comma and the
		// result is either the given arguments or "".
		com.torrenex.agent.integration.JvmtiSampler.agentArgs = "";
		if (agentArgs != null && agentArgs.length() > 0) {
			com.torrenex.agent.integration.JvmtiSampler.agentArgs += (com.torrenex.agent.integration.JvmtiSampler.agentArgs
					.length() > 0 ? "," : "") + agentArgs;
		}
	}

	/**
	 * Set current sampling options
	 * 
	 * @param samplingOptions options
	 */
	public static void setSamplingOptions(SamplingOptions samplingOptions) {
		com.torrenex.agent.integration.JvmtiSampler.samplingOptions = samplingOptions;
		// Clearing recording makes the next partial sampling send filters built from the new
		// options.
		recording = false;
	}

	/**
	 * Get interception method id for recording the interception start event
	 * 
	 * @param interceptionMethod interception method
	 * @return id
	 */
	public static long getInterceptionMethodId(String interceptionMethod) {
		// A null name is stored under "<null>" so it can be a map key.
		if (interceptionMethod == null) {
			interceptionMethod = "<null>";
		}
		Long methodId = methodIds.get(interceptionMethod);
		if (methodId == null) {
			methodId = JvmtiCallee.createInterceptionMethodId(interceptionMethod);
			// If two threads race, both may create ids, but only the first stored id is kept and
			// returned to every caller for that name.
			Long prev = methodIds.putIfAbsent(interceptionMethod, methodId);
			if (prev != null) {
				methodId = prev;
			}
		}
		return methodId;
	}
}
