package com.torrenex.agent.base.control.calls;

/**
 * The measured values of a call, or of the calls of one statement or operation: a count and
 * measurements by index (index 1 is the time in microseconds).
 */
public class CallRecord {
    public static final int TIME = 1;

    private final String name;
    private long count;
    private final long[] measurements = new long[2];

    public CallRecord(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public long getCount() {
        return count;
    }

    public long getMeasurement(int index) {
        return measurements[index];
    }

    /**
     * Sets the values to those of one finished call that took the given microseconds.
     */
    public void setCall(long micros) {
        count = 1;
        measurements[TIME] = micros;
    }
}
