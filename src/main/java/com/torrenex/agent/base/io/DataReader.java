package com.torrenex.agent.base.io;

import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads the agent's binary formats.
 */
public class DataReader extends DataInputStream {
    public DataReader(InputStream in) {
        super(in);
    }
}
