/*
 * Creates CallFrame objects for probe calls and reads frame descriptors, each a mode and a name,
 * back from a snapshot stream. The static create returns a new frame typed as Object, and the
 * static read builds a FrameFactory from the stream.
 */
package com.torrenex.agent.base.probe.frame;

import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.snapshot.ChunkHeader;
import com.torrenex.agent.base.util.collections.map.StringPool;

import java.io.IOException;

/**
 * Builds call frames and reads them back from a snapshot stream.
 */
public class FrameFactory {
    private final int mode;
    private final String name;

    protected FrameFactory(int mode, String name) {
        this.mode = mode;
        this.name = name;
    }

    public int getMode() {
        return mode;
    }

    public String getName() {
        return name;
    }

    /**
     * A frame for the mode; timed frames record their start time.
     */
    public static Object create(int mode, int payloadType, FrameConfig config, boolean withTime) {
        CallFrame frame = new CallFrame(mode);
        // The start time is taken only when withTime is true and the config is null or timed, so a
        // null config counts as timed.
        if (withTime && (config == null || config.isTimed())) {
            frame.setStartTime(System.nanoTime());
        }
        return frame;
    }

    public static FrameFactory read(DataReader reader, StringPool pool, SymbolTable table, ChunkHeader header, int version) throws IOException {
        // Reads the int mode, then the UTF name; this order must match the stream layout, and the
        // name passes through the pool's intern.
        int mode = reader.readInt();
        String name = pool.intern(reader.readUTF());
        return new FrameFactory(mode, name);
    }
}
