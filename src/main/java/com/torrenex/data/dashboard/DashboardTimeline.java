package com.torrenex.data.dashboard;

import com.torrenex.data.config.FrequencyUnit;
import com.torrenex.data.vmdata.SparkLineRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A dashboard's time line over a range: sampled values (the last one taken at endTime), their
 * maximum for scaling and the alerts that fell into the range.
 */
public class DashboardTimeline implements Serializable {
    private final long[] samples;
    private final SparkLineRange range;
    private final int maxValue;
    private final FrequencyUnit frequencyUnit;
    private final long endTime;
    private final List<Alert> alerts = new ArrayList<>();

    public DashboardTimeline(long[] samples, SparkLineRange range, int maxValue, FrequencyUnit frequencyUnit, long endTime) {
        this.samples = samples;
        this.range = range;
        this.maxValue = maxValue;
        this.frequencyUnit = frequencyUnit;
        this.endTime = endTime;
    }

    public long[] getSamples() {
        return samples;
    }

    public SparkLineRange getRange() {
        return range;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public FrequencyUnit getFrequencyUnit() {
        return frequencyUnit;
    }

    public long getEndTime() {
        return endTime;
    }

    public List<Alert> getAlerts() {
        return alerts;
    }
}
