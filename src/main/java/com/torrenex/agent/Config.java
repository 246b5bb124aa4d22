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

	public static boolean getBoolean(String key, boolean defaultValue) {
		String value = getProperty(key, null);
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}

	/**
	 * A flag is on when its property is given as "true" (off when missing).
	 */
	public static boolean getFlag(String key) {
		return getBoolean(key, false);
	}

	public static long getLong(String key, long defaultValue) {
		String value = getProperty(key, null);
		try {
			return value == null ? defaultValue : Long.parseLong(value.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static int getInt(String key, int defaultValue) {
		return (int) getLong(key, defaultValue);
	}
}
