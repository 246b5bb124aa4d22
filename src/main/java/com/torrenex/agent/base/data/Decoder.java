package com.torrenex.agent.base.data;

import com.torrenex.agent.base.io.InputReader;

import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Decodes a protocol block: a run of (key, value) string pairs, each preceded by true and ended
 * by false.
 */
public class Decoder {
    private final Map<String, String> values = new LinkedHashMap<>();

    public Map<String, String> decode(InputReader in, int version) throws IOException {
        try {
            while (in.readBoolean()) {
                values.put(in.readUTF(), in.readUTF());
            }
        } catch (EOFException e) {
            // a block may end without the final flag
        }
        return values;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
