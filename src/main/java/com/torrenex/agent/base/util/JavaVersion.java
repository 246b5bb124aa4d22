/*
 * Reads the Java feature version from the java.specification.version property, stripping the
 * legacy "1." prefix and taking the leading digits.
 */
package com.torrenex.agent.base.util;

/**
 * The version of the running Java.
 */
public class JavaVersion {

	/**
	 * The feature version: 8 for "1.8.0_392", 17 for "17.0.9".
	 */
	public static int getMajorVersion() {
		String version = System.getProperty("java.specification.version", "1.8");
		if (version.startsWith("1.")) {
			version = version.substring(2);
		}
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		// No leading digit yields 8, the same result as a missing property's "1.8" default.
		return end == 0 ? 8 : Integer.parseInt(version.substring(0, end));
	}

	public static boolean isJava9OrLater() {
		return getMajorVersion() >= 9;
	}
}
