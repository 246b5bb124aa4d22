package com.torrenex.data.transactions;

/**
 * Length of the time window that a transaction view shows. Window starts are aligned to
 * multiples of the extent (UTC).
 */
public enum TransactionTreeInterval {
	MINUTE(60_000L),
	TEN_MINUTE(600_000L),
	HOUR(3_600_000L),
	DAY(86_400_000L);

	private final long timeExtent;

	TransactionTreeInterval(long timeExtent) {
		this.timeExtent = timeExtent;
	}

	public long getTimeExtent() {
		return timeExtent;
	}

	public long getFloorStartTime(long time) {
		return time - Math.floorMod(time, timeExtent);
	}

	public long getNextStartTime(long startTime) {
		return getFloorStartTime(startTime) + timeExtent;
	}

	public long getPreviousStartTime(long startTime) {
		return getFloorStartTime(startTime) - timeExtent;
	}
}
