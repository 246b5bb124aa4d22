/*
 * Picks one DiagnosticSupport implementation at class load from the java.version prefix;
 * getPlatform returns that shared instance.
 */
package com.torrenex.agent.base;

public class PlatformSelector {

	private static DiagnosticSupport platform;

	static {
		try {
			String version = System.getProperty("java.version");
			if (version.startsWith("1.5")) {
				platform = new DiagnosticSupport();
			} else if (version.startsWith("1.6")) {
				platform = new HotSpotDumper();
			} else if (version.startsWith("1.7")) {
				platform = new PlatformHeapDumper();
			} else if (version.startsWith("1.8")) {
				platform = new ComputingMapFactory();
			} else {
				// Versions such as "11.0.2" or "17" match none of the prefixes above and end up
				// here.
				platform = new ReflectionAccessOpener();
			}
		} catch (Throwable t) {
			// A missing java.version property makes startsWith throw, so this falls back to the
			// base implementation.
			platform = new DiagnosticSupport();
		}
	}

	public static DiagnosticSupport getPlatform() {
		return platform;
	}
}
