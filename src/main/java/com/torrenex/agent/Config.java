package com.torrenex.agent;

/**
 * The agent's settings. A setting "key" is given as the system property "torrenex.key" of the
 * monitored JVM.
 */
public class Config {
	public static final String PREFIX = "torrenex.";

	private Config() {
	}

	public static String getProperty(String key, String defaultValue) {
		return System.getProperty(PREFIX + key, defaultValue);
	}
}
