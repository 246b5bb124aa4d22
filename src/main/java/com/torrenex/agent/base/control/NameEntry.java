package com.torrenex.agent.base.control;

import java.io.DataOutput;
import java.io.IOException;

/**
 * A registered payload name with its int id. The descriptor cap limits how long written names
 * may be.
 */
public class NameEntry {
    private static volatile int descriptorCap = Integer.MAX_VALUE;

    private final int id;
    private final String name;
    private volatile boolean written;

    public NameEntry(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static void setDescriptorCap(int cap) {
        descriptorCap = cap;
    }

    public static int getDescriptorCap() {
        return descriptorCap;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isWritten() {
        return written;
    }

    public void setWritten(boolean written) {
        this.written = written;
    }

    /**
     * Writes the id and the name, cut to the descriptor cap.
     */
    public void write(DataOutput out) throws IOException {
        out.writeInt(id);
        String s = name;
        if (s.length() > descriptorCap) {
            s = s.substring(0, Math.max(0, descriptorCap));
        }
        out.writeUTF(s);
    }

    @Override
    public String toString() {
        return name;
    }
}
