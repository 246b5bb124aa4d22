package com.torrenex.agent.base;

public class NativeLoader {

	public static boolean loaded = false;

	static void loadLibrary(String name) {
		// This is set before loading, so it stays true even when System.load fails. A null name
		// skips loading, but initializeAttach(true) still runs.
		loaded = true;
		if (name != null) {
			try {
				System.load(name);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		ProfilerAgent.initializeAttach(true);
	}

}
