package com.torrenex.agent.util;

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
}
