/*
 * Holds a probe's state for one target object and writes or reads its id, mode and value. Ids come
 * from a class-wide counter, so samples built in one process get 1, 2, 3 and so on. Only id, mode
 * and value are streamed, so the sub type and parameters are not saved.
 */
package com.torrenex.agent.base.probe.snapshot;

import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.snapshot.ChunkHeader;

import java.io.DataOutput;
import java.io.IOException;

/**
 * What a probe knows of one target object: its description (value), the mode it was last used
 * in (1 enter, 2 exit, 3 marked, 10 + n typed), a sub type and parameters.
 */
public class Sample {
    private static int nextId = 1;

    private int id;
    private Object value;
    private int mode;
    private int subType;
    private Object[] parameters;

    public Sample() {
        synchronized (Sample.class) {
            // Locking on Sample.class makes the increment atomic, so two concurrent constructions
            // get two different ids.
            id = nextId++;
        }
    }

    public Sample(Object value) {
        // Runs the no-argument constructor first, so this sample also takes an id.
        this();
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getSubType() {
        return subType;
    }

    public void setSubType(int subType) {
        this.subType = subType;
    }

    public Object[] getParameters() {
        return parameters;
    }

    public void setParameters(Object[] parameters) {
        this.parameters = parameters;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(id);
        out.writeInt(mode);
        // The value goes as its toString, or an empty string for null, so read brings it back as a
        // String.
        out.writeUTF(value == null ? "" : value.toString());
    }

    public void read(DataReader reader, SymbolTable table, ChunkHeader header, int version) throws IOException {
        // Replaces the id assigned by the constructor with the stored one; the counter value taken
        // at construction is not reused.
        id = reader.readInt();
        mode = reader.readInt();
        value = reader.readUTF();
    }
}
