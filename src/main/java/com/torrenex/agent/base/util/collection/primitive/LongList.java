package com.torrenex.agent.base.util.collection.primitive;

import java.util.Arrays;

/**
 * A growable list of longs.
 */
public class LongList {
    private long[] data = new long[8];
    private int size;

    public void add(long value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public int size() {
        return size;
    }

    public LongIterator iterator() {
        return new LongIterator() {
            private int i;

            public boolean hasNext() {
                return i < size;
            }

            public long next() {
                return data[i++];
            }
        };
    }
}
