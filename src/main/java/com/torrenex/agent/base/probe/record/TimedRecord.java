package com.torrenex.agent.base.probe.record;

import com.torrenex.agent.base.io.DataReader;

import java.io.IOException;

/**
 * A call record with its elapsed time, read back from a snapshot stream.
 */
public class TimedRecord extends PlainRecord {
    @Override
    protected void readExtra(DataReader reader) throws IOException {
        setElapsedMicros(reader.readLong());
    }
}
