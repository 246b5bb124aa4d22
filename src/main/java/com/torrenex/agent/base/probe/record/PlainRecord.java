/*
 * Reads a call record from a snapshot stream in a fixed order: an entry resolved from a UTF name,
 * an int probe id, an int count, then subclass fields.
 */
package com.torrenex.agent.base.probe.record;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.util.collections.map.StringPool;

import java.io.IOException;

/**
 * A call record read back from a snapshot stream.
 */
public class PlainRecord extends CallRecord {

    public void read(DataReader reader, StringPool pool, SymbolTable table, int version) throws IOException {
        setEntry(ProbeControl.entryFor((Object) pool.intern(reader.readUTF())));
        setProbeId(reader.readInt());
        count = reader.readInt();
        readExtra(reader);
    }

    /**
     * Does nothing here; subclasses override it to read fields that follow the count, and must
     * consume exactly what was written.
     */
    protected void readExtra(DataReader reader) throws IOException {
    }
}
