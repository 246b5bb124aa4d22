/*
 * Hooks sit in a static copy-on-write list, so add may run while reset or writeTo iterate. writeTo
 * writes the hook count first, then lets each hook write its own block in insertion order. A
 * reader needs that count to know how many blocks follow.
 */
package com.torrenex.agent.base.control;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Streams whose state is written with the probe data, such as open snapshot streams.
 */
public class StreamHooks {
    public interface Hook {
        void writeTo(DataOutputStream out, boolean keepExtra) throws IOException;

        void reset();
    }

    private static final List<Hook> hooks = new CopyOnWriteArrayList<>();

    public static void add(Hook hook) {
        hooks.add(hook);
    }

    public static void reset() {
        for (Hook h : hooks) {
            h.reset();
        }
    }

    public static void writeTo(DataOutputStream out, boolean keepExtra) throws IOException {
        Hook[] snapshot = hooks.toArray(new Hook[0]);
        out.writeInt(snapshot.length);
        for (Hook h : snapshot) {
            h.writeTo(out, keepExtra);
        }
    }
}
