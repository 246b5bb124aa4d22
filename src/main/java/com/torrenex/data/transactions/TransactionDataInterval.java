package com.torrenex.data.transactions;

import java.util.concurrent.TimeUnit;

/**
 * Length of one stored slot of transaction data. Agents report per minute; each result is stored
 * in its minute slot and in the hour and day slots that hold it.
 */
public enum TransactionDataInterval {
	MINUTE(60_000L),
	HOUR(3_600_000L),
	DAY(86_400_000L);

	private final long millis;

	TransactionDataInterval(long millis) {
		this.millis = millis;
	}

	public static TransactionDataInterval getRecordingInterval() {
		return MINUTE;
	}

	/**
	 * The slot sizes that hold data for a view interval: the longest stored interval that fits into
	 * the view (every result is stored in its minute, hour and day slot).
	 */
	public static UsedIntervals getUsedIntervals(TransactionTreeInterval interval, boolean groupNode, boolean current) {
		TransactionDataInterval used = getRecordingInterval();
		for (TransactionDataInterval stored : values()) {
			if (stored.getMillis() <= interval.getTimeExtent()) {
				used = stored;
			}
		}
		return new UsedIntervals(used, used);
	}

	public long getMillis() {
		return millis;
	}

	public long getNanos() {
		return TimeUnit.MILLISECONDS.toNanos(millis);
	}

	public long getFloorStartTime(long time) {
		return time - Math.floorMod(time, millis);
	}

	public boolean isSameLength(TransactionTreeInterval interval) {
		return interval.getTimeExtent() == millis;
	}

	/**
	 * Table name, for example transaction_minute or overdue_hour.
	 */
	public String getTableName(TransactionDataType type) {
		return type.getTablePrefix() + "_" + name().toLowerCase();
	}

	public static class UsedIntervals {
		private final TransactionDataInterval largeInterval;
		private final TransactionDataInterval smallestInterval;

		UsedIntervals(TransactionDataInterval largeInterval, TransactionDataInterval smallestInterval) {
			this.largeInterval = largeInterval;
			this.smallestInterval = smallestInterval;
		}

		public TransactionDataInterval getLargeInterval() {
			return largeInterval;
		}

		public TransactionDataInterval getSmallestInterval() {
			return smallestInterval;
		}
	}
}
