package com.torrenex.agent.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Small comparison and stream helpers shared by agent and server.
 */
public class Comparisons {

	private Comparisons() {
	}

	/**
	 * Compares two values where either may be null; null sorts before any value.
	 */
	public static <T extends Comparable<? super T>> int compare(T a, T b) {
		if (a == b) {
			return 0;
		}
		if (a == null) {
			return -1;
		}
		if (b == null) {
			return 1;
		}
		return a.compareTo(b);
	}

	/**
	 * Copies a file, gzip-compressing it on the way if compress is set.
	 */
	public static void copyFile(File source, File target, boolean compress) throws IOException {
		try (InputStream in = new FileInputStream(source);
			 OutputStream out = compress ? new GZIPOutputStream(new FileOutputStream(target)) : new FileOutputStream(target)) {
			in.transferTo(out);
		}
	}

	/**
	 * The form of a name used in selectors: lower case, with every run of characters other than
	 * letters and digits replaced by one '_'.
	 */
	public static String normalize(String name) {
		return name == null ? "" : name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{Alnum}]+", "_");
	}
}
