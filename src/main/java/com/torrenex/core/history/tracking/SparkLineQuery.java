package com.torrenex.core.history.tracking;

import com.torrenex.data.vmdata.SparkLineRange;

/**
 * Reduces the samples of a buffer that fall into a spark line's range to {@value #POINTS} points:
 * each point is the average of its samples, Long.MIN_VALUE where it has none.
 */
public class SparkLineQuery {
	public static final int POINTS = 60;

	public static class SparkLineResult {
		private final long[] values;
		private final long minimum;
		private final long maximum;

		public SparkLineResult(long[] values, long minimum, long maximum) {
			this.values = values;
			this.minimum = minimum;
			this.maximum = maximum;
		}

		public long[] getValues() {
			return values;
		}

		public long getMinimum() {
			return minimum;
		}

		public long getMaximum() {
			return maximum;
		}
	}

	/**
	 * @param intervalMillis the time between two samples of the buffer
	 */
	public static SparkLineResult query(SampleBuffer buffer, long intervalMillis, SparkLineRange range) {
		int samples = (int)Math.max(POINTS, range.getRangeInterval().getMillis() / intervalMillis);
		int perPoint = samples / POINTS;
		int start = buffer.getWriteIndex() - perPoint * POINTS;
		long[] values = new long[POINTS];
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;
		for (int point = 0; point < POINTS; point++) {
			long sum = 0;
			int found = 0;
			for (int i = start + point * perPoint; i < start + (point + 1) * perPoint; i++) {
				long value = buffer.get(i);
				if (value != Long.MIN_VALUE) {
					sum += value;
					found++;
				}
			}
			values[point] = found == 0 ? Long.MIN_VALUE : sum / found;
			if (found > 0) {
				min = Math.min(min, values[point]);
				max = Math.max(max, values[point]);
			}
		}
		return min > max ? new SparkLineResult(values, 0, 0) : new SparkLineResult(values, min, max);
	}
}
