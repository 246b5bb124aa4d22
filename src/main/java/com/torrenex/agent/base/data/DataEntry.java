/*
 * Holds an immutable key and long value, written as a UTF string followed by an eight-byte long.
 */
package com.torrenex.agent.base.data;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A named value written with the stream state.
 */
public class DataEntry {
    private final String key;
    private final long value;

    public DataEntry(String key, long value) {
        this.key = key;
        this.value = value;
    }

    public void write(DataOutput out) throws IOException {
        out.writeUTF(key);
        out.writeLong(value);
    }
}
