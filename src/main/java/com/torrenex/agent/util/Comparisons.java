package com.torrenex.agent.util;

import java.io.DataOutputStream;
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
	 * Writes a string in the form DataInput.readUTF reads; a string too long for that form is cut
	 * to the first 21845 characters (at most 65535 bytes).
	 */
	public static void writeUTF(DataOutputStream dos, String value) throws IOException {
		dos.writeUTF(value.length() > 21845 ? value.substring(0, 21845) : value);
	}

	/**
	 * Copies up to max bytes.
	 *
	 * @return the number of bytes copied
	 */
	public static long copy(InputStream in, OutputStream out, long max) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long copied = 0;
		while (copied < max) {
			int read = in.read(buffer, 0, (int)Math.min(buffer.length, max - copied));
			if (read < 0) {
				break;
			}
			out.write(buffer, 0, read);
			copied += read;
		}
		return copied;
	}

	/**
	 * The form of a name used in selectors: lower case, with every run of characters other than
	 * letters and digits replaced by one '_'.
	 */
	public static String normalize(String name) {
		return name == null ? "" : name.toLowerCase(java.util.Locale.ROOT).replaceAll("[^\\p{Alnum}]+", "_");
	}

	/**
	 * The package prefix of the agent's classes, "com.torrenex.agent." in dotted form, or with
	 * slashes in the internal form.
	 */
	public static String getPackagePrefix(boolean internal) {
		String name = Comparisons.class.getName();
		String prefix = name.substring(0, name.lastIndexOf('.', name.lastIndexOf('.') - 1) + 1);
		return internal ? prefix.replace('.', '/') : prefix;
	}

	/**
	 * The major version of a Java version string, as in the names of version-specific files: "6"
	 * for "1.6.0_45", "11" for "11.0.2".
	 */
	public static String versionSuffix(String javaVersion) {
		String version = javaVersion.startsWith("1.") ? javaVersion.substring(2) : javaVersion;
		int end = 0;
		while (end < version.length() && Character.isDigit(version.charAt(end))) {
			end++;
		}
		return version.substring(0, end);
	}
}
