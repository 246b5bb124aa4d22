package com.torrenex.agent.base.control.snapshot;

import com.torrenex.agent.base.snapshot.ProbeData;

import java.io.DataInput;
import java.io.IOException;

/**
 * A probe tracking command as the controller sends it: the tracked descriptions followed by the
 * object and value type ids.
 */
public class ByteCodeString extends ProbeData {

    public ByteCodeString() {
        super();
    }

    public void read(DataInput in, int version) throws IOException {
        String[] descriptions = new String[in.readInt()];
        for (int i = 0; i < descriptions.length; i++) {
            descriptions[i] = in.readUTF();
        }
        setDescriptions(descriptions);
        setObjectType(objectTypeOf(in.readInt()));
        setValueType(valueTypeOf(in.readInt()));
    }
}
