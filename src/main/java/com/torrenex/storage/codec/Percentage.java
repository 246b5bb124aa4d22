/*
 * Sums sample times and tracks the smallest and largest share of its interval that any sample
 * took, as whole percentages.
 */
package com.torrenex.storage.codec;

public class Percentage {
	private int minIntervalPercentage = 100;
	private int maxIntervalPercentage = 0;
	private long totalTime = 0;

	/**
	 * Shares of 5% or more round to the nearest 10 and smaller ones to the nearest 1, and any
	 * nonzero time below 0.5% becomes 1. For example, 47 of 100 gives 50, 3 of 100 gives 3, and 1
	 * of 1000 gives 1.
	 */
	public void addSample(long time, long intervalTime) {
		totalTime += time;
		double value = time == 0 ? 0 : ((double) time) / intervalTime;
		int percentage = (int) (Math.round(value * 10) * 10);
		if (value > 0 && percentage == 0) {
			percentage = (int) Math.round(value * 100);
		}
		if (time > 0 && percentage == 0) {
			percentage = 1;
		}
		if (percentage > maxIntervalPercentage) {
			maxIntervalPercentage = percentage;
		}
		if (percentage < minIntervalPercentage) {
			minIntervalPercentage = percentage;
		}
	}

	/**
	 * With no samples, min stays 100 and max stays 0; any stored value of 95 or more, including
	 * shares over 100%, is reported as 100.
	 */
	public int getMinIntervalPercentage() {
		return minIntervalPercentage >= 95 ? 100 : minIntervalPercentage;
	}

	public int getMaxIntervalPercentage() {
		return maxIntervalPercentage >= 95 ? 100 : maxIntervalPercentage;
	}

	public long getTotalTime() {
		return totalTime;
	}

	@Override
	public String toString() {
		return "Percentage{" +
			"minIntervalPercentage=" + minIntervalPercentage +
			", maxIntervalPercentage=" + maxIntervalPercentage +
			", totalTime=" + totalTime +
			'}';
	}
}
