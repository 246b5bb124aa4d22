package com.torrenex.agent.base.util.collection.primitive;

public interface LongIterator {
    boolean hasNext();

    long next();
}
