package com.torrenex.agent.base.probe.snapshot;

import com.torrenex.agent.base.io.DataReader;

import java.io.IOException;

/**
 * A class name with its id, read back from a snapshot stream.
 */
public class ClassInfo {
    private final int id;
    private final String name;

    public ClassInfo(DataReader reader, int version) throws IOException {
        id = reader.readInt();
        name = reader.readUTF();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
