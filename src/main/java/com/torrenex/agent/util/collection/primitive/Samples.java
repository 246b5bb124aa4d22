package com.torrenex.agent.util.collection.primitive;

/**
 * A read-only sequence of long values.
 */
public interface Samples {
    int size();

    long get(int index);
}
