package com.torrenex.agent.base;

public class NativeLoader {

	public static boolean loaded = false;

	static void loadLibrary(String name) {
		// This is set before loading and cleared again if System.load fails, in which case
		// attach setup is skipped. A null name skips loading, but initializeAttach(true) still runs.
		loaded = true;
		if (name != null) {
			try {
				System.load(name);
			} catch (Throwable t) {
				t.printStackTrace();
				loaded = false;
				return;
			}
		}
		ProfilerAgent.initializeAttach(true);
	}

}
