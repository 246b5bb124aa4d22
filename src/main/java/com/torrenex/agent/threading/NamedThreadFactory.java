/*
 * Builds threads for executors, each named from a fixed prefix plus a per-factory counter, with
 * the daemon flag, priority and group given at construction.
 */
package com.torrenex.agent.threading;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Creates threads named "name-N" with the given daemon flag and priority, in an optional group.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    private final boolean daemon;
    private final int priority;
    private final ThreadGroup group;
    /**
     * Shared by every thread this factory makes; atomic so concurrent newThread calls never get
     * the same number.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name, boolean daemon, int priority) {
        this(name, daemon, priority, null);
    }

    public NamedThreadFactory(String name, boolean daemon, int priority, ThreadGroup group) {
        this.name = name;
        this.daemon = daemon;
        this.priority = priority;
        this.group = group;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        // incrementAndGet starts at 1, so a factory named "worker" makes "worker-1", then
        // "worker-2".
        Thread thread = new Thread(group, runnable, name + "-" + count.incrementAndGet());
        thread.setDaemon(daemon);
        thread.setPriority(priority);
        return thread;
    }
}
