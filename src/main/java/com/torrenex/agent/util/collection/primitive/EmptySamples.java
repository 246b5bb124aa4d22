/*
 * Sequence with no values, shared through INSTANCE, since the private constructor allows no other
 * instance.
 */
package com.torrenex.agent.util.collection.primitive;

/**
 * The empty sequence.
 */
public final class EmptySamples implements Samples {
    public static final Samples INSTANCE = new EmptySamples();

    private EmptySamples() {
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public long get(int index) {
        // No index is valid here, not even 0.
        throw new IndexOutOfBoundsException(String.valueOf(index));
    }

    @Override
    public String toString() {
        return "[]";
    }
}
