package com.torrenex.data.vmdata;

/**
 * The time span a telemetry view shows, ending at its reference time.
 */
public enum TelemetryInterval {
    HOUR(3_600_000L),
    DAY(86_400_000L),
    WEEK(7 * 86_400_000L),
    MONTH(30 * 86_400_000L);

    private final long timeExtent;

    TelemetryInterval(long timeExtent) {
        this.timeExtent = timeExtent;
    }

    public long getTimeExtent() {
        return timeExtent;
    }
}
