package com.torrenex.agent.base.util.collection.primitive;

import java.util.Arrays;

/**
 * A growable list of ints.
 */
public class IntList {
    private int[] data = new int[8];
    private int size;

    public int size() {
        return size;
    }

    public int get(int index) {
        if (index >= size) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return data[index];
    }

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public void clear() {
        size = 0;
    }
}
