package com.torrenex.common.util;

/**
 * A point in time that can be aligned to the start of its bucket.
 */
public class TimeBucket {
	private final long time;

	public TimeBucket(long time) {
		this.time = time;
	}

	public long alignTo(TimeUnit2 unit) {
		return time - Math.floorMod(time, unit.millis());
	}

	public enum TimeUnit2 {
		MINUTE(60_000L), HOUR(3_600_000L), DAY(86_400_000L);

		private final long millis;

		TimeUnit2(long millis) {
			this.millis = millis;
		}

		public long millis() {
			return millis;
		}
	}
}
