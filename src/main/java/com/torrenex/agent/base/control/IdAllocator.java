package com.torrenex.agent.base.control;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Ids and method indexes for probes registered at run time (scripted probes). Ids count down
 * from -1000 so they do not collide with the built-in probes.
 */
public class IdAllocator {
    private static final AtomicInteger ids = new AtomicInteger(-1000);
    private static final AtomicInteger indexes = new AtomicInteger();

    public static int nextId() {
        return ids.decrementAndGet();
    }

    public static int nextIndex() {
        return indexes.incrementAndGet();
    }
}
