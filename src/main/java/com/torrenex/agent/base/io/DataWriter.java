package com.torrenex.agent.base.io;

import java.io.DataOutputStream;
import java.io.OutputStream;

/**
 * Writes the agent's binary formats.
 */
public class DataWriter extends DataOutputStream {
    public DataWriter(OutputStream out) {
        super(out);
    }
}
