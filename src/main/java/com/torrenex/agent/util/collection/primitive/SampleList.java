package com.torrenex.agent.util.collection.primitive;

import java.util.Arrays;

/**
 * A growing list of long values, such as the values of a telemetry series in the order they were
 * sampled.
 */
public class SampleList implements Samples {
    private long[] values = new long[4];
    private int size;

    public void add(long value) {
        if (size == values.length) {
            values = Arrays.copyOf(values, size * 2);
        }
        values[size++] = value;
    }

    public void addSample(long value) {
        add(value);
    }

    public long[] getSamples() {
        return Arrays.copyOf(values, size);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public long get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(index + " >= " + size);
        }
        return values[index];
    }

    @Override
    public String toString() {
        return Arrays.toString(Arrays.copyOf(values, size));
    }
}
