package com.torrenex.agent.telemetry.data.series;

import java.util.Arrays;

/**
 * The values of a telemetry series, in the order they were sampled.
 */
public class SampleList {
    private long[] samples = new long[16];
    private int size;

    public void addSample(long value) {
        if (size == samples.length) {
            samples = Arrays.copyOf(samples, size * 2);
        }
        samples[size++] = value;
    }

    public long[] getSamples() {
        return Arrays.copyOf(samples, size);
    }
}
