package com.torrenex.agent.base.io;

import java.io.InputStream;

/**
 * Reads a protocol block.
 */
public class InputReader extends DataReader {
    public InputReader(InputStream in) {
        super(in);
    }
}
