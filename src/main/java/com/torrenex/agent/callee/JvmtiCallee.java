package com.torrenex.agent.callee;

import com.torrenex.agent.base.storage.TempFileSink;

/**
 * Entry points of the native JVMTI sampler (in the agent's native library, here its stand-in in
 * stubs/native). The library must be loaded (NativeAgentLoader.loadAgent) before they are called.
 */
public class JvmtiCallee {

	/**
	 * Samples all threads for the given milliseconds and writes the recording to the sink, which
	 * it closes at the end. Blocks until then.
	 */
	public static native void record(int durationMillis, int options, int flags, TempFileSink sink);

	/**
	 * Class name prefixes to include and exclude; the booleans say whether each list is given as
	 * whole packages.
	 */
	public static native void setFilters(String[] includes, boolean includePackages, String[] excludes,
			boolean excludePackages);

	/**
	 * A class whose methods count as waiting for network I/O; null arrays mean all its methods.
	 */
	public static native void addNetioClass(String className, String[] methodNames, String[] descriptors);

	public static native long createInterceptionMethodId(String interceptionMethod);
}
