package com.torrenex.core.history.stats;

/**
 * The average of the values added in the last ten minutes (times in nanoTime base).
 */
public class RollingAverage {
	private static final long WINDOW = 10L * 60 * 1000 * 1000 * 1000;

	private final java.util.ArrayDeque<long[]> values = new java.util.ArrayDeque<long[]>();
	private long sum;

	public synchronized void add(long time, long value) {
		values.addLast(new long[] {time, value});
		sum += value;
		while (!values.isEmpty() && time - values.peekFirst()[0] > WINDOW) {
			sum -= values.removeFirst()[1];
		}
	}

	/**
	 * @return 0 when no value is in the window
	 */
	public synchronized long getAverage() {
		return values.isEmpty() ? 0 : sum / values.size();
	}
}
