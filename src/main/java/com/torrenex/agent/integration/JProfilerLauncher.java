/*
 * Finds a native profiler agent library and, on request, stops this agent and loads that library
 * into the running VM on a chosen port. locate stores the install and JVM directories and reads
 * options from Config. It then picks the library from a configured directory, else from
 * "jprofiler" subdirectories of the JVM directory, then of the install directory. createConfig
 * repeats the search and reports whether a library was found. attach shuts down sampling,
 * telemetry and the agent, loads the library and then notifies the registered PortListener. The
 * instance methods are synchronized on the one shared instance, and locate must run first because
 * the others read the directories and relative path it sets.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.Config;
import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.net.StreamHelper;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.callee.SystemCallee;
import com.torrenex.agent.definitions.DefinitionManager;
import com.torrenex.agent.io.PortRequest;
import com.torrenex.agent.message.LaunchConfig;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Support for opening JProfiler port
 */
public class JProfilerLauncher {
	private static final String DIR_PREFIX = "jprofiler";
	private static JProfilerLauncher INSTANCE = new JProfilerLauncher();
	
	/**
	 * Listener for port request
	 */
	public interface PortListener {
		void onPort(int port);
	}
	
	/**
	 * Register listener for port request
	 * 
	 * @param l		listener
	 */
	public static void setListener(PortListener l) {
		JProfilerLauncher.listener = l;
	}
	
	public static JProfilerLauncher getInstance() {
		return INSTANCE;
	}
	
	/** JVM options to be passed to agent */
	private String jvmOptions = "";
	String relativeAgentPath;
	private File installDir;
	private File jvmDir;
	private File agentLib;
	
	/**
	 * Volatile because attach reads it while setListener may run on another thread without holding
	 * the instance lock.
	 */
	private static volatile PortListener listener;

	/**
	 * Locate agent libs
	 */
	public synchronized void locate(File installDir, File jvmDir) {
		this.installDir = installDir;
		this.jvmDir = jvmDir;
		// A ';' separator becomes ',', so "a=1;b=2" turns into "a=1,b=2", which matches the
		// comma-joined string attach builds when it appends the port.
		jvmOptions = Config.getProperty("jprofilerOptions", jvmOptions).replace(';', ',');
		// Path of the library relative to a profiler directory: bin, then the platform directory
		// name, then the platform file name for "jprofilerti".
		relativeAgentPath = "bin" + File.separator + AgentFiles.getPlatformDirName() + File.separator + AgentFiles.getLibraryName("jprofilerti");

		// An explicit "jprofiler" directory wins if it holds the library; if the file is not
		// there, the directory search below still runs.
		String jprofiler = Config.getProperty("jprofiler", null);
		if (jprofiler != null) {
			File f = new File(jprofiler, relativeAgentPath);
			if (f.isFile()) {
				agentLib = f;
			}
		}
		// findAgent does nothing once agentLib is set, so this order gives priority to the
		// configured directory, then jvmDir, then installDir.
		findAgent(jvmDir, relativeAgentPath);
		findAgent(installDir, relativeAgentPath);
	}
	
	/**
	 * Create launch configuration for agent launcher
	 * 
	 * @return launch configuration
	 */
	public synchronized LaunchConfig createConfig() {
		// Searches again in case a library has appeared since locate; once one is found, both
		// calls return at once.
		findAgent(jvmDir, relativeAgentPath);
		findAgent(installDir, relativeAgentPath);
		try {
			// Prefers canonical paths and falls back to absolute paths when resolving them throws
			// IOException.
			return new LaunchConfig(agentLib != null, installDir.getCanonicalPath(), jvmDir.getCanonicalPath());
		} catch (IOException e) {
			return new LaunchConfig(agentLib != null, installDir.getAbsolutePath(), jvmDir.getAbsolutePath());
		}
	}
	
	private void findAgent(File dir, String relativeAgentPath) {
		if (agentLib == null) {
			File[] children = listJProfilerDirs(dir);
			// Children come sorted with the highest number first, so the first directory that
			// holds the library wins.
			for (int i = 0; i < children.length && agentLib == null; i++) {
				File f = new File(children[i], relativeAgentPath);
				if (f.isFile()) {
					agentLib = f;
				}
			}
		}
	}
	
	/**
	 * Accepts directories named exactly "jprofiler" or "jprofiler" followed by text that
	 * Integer.parseInt accepts, such as "jprofiler12"; "jprofilerX" is skipped.
	 */
	private static File[] listJProfilerDirs(File directory) {
		File[] result = directory.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				if (pathname.isDirectory()) {
					String name = pathname.getName();
					if (name.startsWith(DIR_PREFIX)) {
						if (name.length() == DIR_PREFIX.length()) {
							return true;
						} else {
							try {
								Integer.parseInt(name.substring(DIR_PREFIX.length()));
								return true;
							} catch (Throwable e) {
								// no error, just skip
							}
						}
					}
				}
				return false;
			}
		});
		// listFiles returns null when the directory can't be listed; an empty array lets findAgent
		// loop zero times.
		if (result != null) {
			Arrays.sort(result, new Comparator() {
				public int compareFiles(File file1, File file2) {
					String suffix1 = file1.getName().substring(DIR_PREFIX.length());
					String suffix2 = file2.getName().substring(DIR_PREFIX.length());
					// A suffix that doesn't parse, as for a bare "jprofiler", counts as 0, so that
					// directory sorts after the numbered ones.
					int n1 = 0;
					try {
						n1 = Integer.parseInt(suffix1);
					} catch (Exception e) {
						// ignore
					}
					int n2 = 0;
					try {
						n2 = Integer.parseInt(suffix2);
					} catch (Exception e) {
						// ignore
					}
					// Sorts in descending order: for "jprofiler9" and "jprofiler10" this returns
					// 10 - 9 = 1, so "jprofiler10" comes first.
					return n2 - n1;
				}

				@Override
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}
			});
			return result;
		} else {
			return new File[0];
		}
	}

	/**
	 * Attach JProfiler to this VM
	 * 
	 * @param request	request
	 * @return port
	 * @throws MalformedURLException
	 * @throws InvocationTargetException
	 * @throws ClassNotFoundException
	 * @throws NoSuchMethodException
	 * @throws IllegalAccessException
	 */
	public synchronized int attach(PortRequest request)
			throws MalformedURLException, InvocationTargetException, ClassNotFoundException, NoSuchMethodException,
			IllegalAccessException {
		// 0 means nothing was attached, and the agent is left running.
		if (agentLib == null) {
			return 0;
		}
		TorrenexProbeCallee.setProbeRecording(false);
		AgentLog.info("Detaching for JProfiler");
		AgentLog.info("Using " + agentLib);
		// Waits for queued JVMTI work to finish and closes that executor for good, so later
		// JvmtiSampler.sample calls are rejected.
		com.torrenex.agent.integration.JvmtiSampler.shutdownAndWait();
		com.torrenex.agent.telemetry.Telemetry.getInstance().flush();
		com.torrenex.agent.Agent.getInstance().stop();
		DefinitionManager.getInstance().reset();
		int port = request.getPort();
		if (request.isRandomPort()) {
			port = StreamHelper.findFreePort();
		}
		// A port of zero or less skips the load, and that value is returned as is.
		if (port > 0) {
			String jvmOpts = jvmOptions;
			if (jvmOpts.length() > 0) {
				jvmOpts += ",";
			}
			// For example, options "a=1" and port 8849 give "a=1,port=8849"; with empty options
			// the string is "port=8849".
			jvmOpts += "port=" + port;
			ProfilerAgent.publishConnection(false);
			// The connected buffer and the class name that holds it are published before the
			// native load, so both are in place when the library starts.
			SystemCallee.connectedBuffer = ProfilerAgent.getConnectedBuffer();
			System.setProperty("jprofiler.connectedBufferClass", SystemCallee.class.getName());
			// If the load fails, 0 is returned and the listener is not told, although the agent
			// has already been stopped above.
			if (!NativeAgentLoader.loadAgentWithLibraryPath(agentLib.getAbsolutePath(), agentLib.getParentFile(), jvmOpts)) {
				return 0;
			}
			// Copies the volatile field once, so the null check and the call use the same
			// listener.
			PortListener l = listener;
			if (l != null) {
				l.onPort(port);
			}
		}
		return port;
	}

}
