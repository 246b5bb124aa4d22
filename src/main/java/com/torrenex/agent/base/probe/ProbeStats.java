/*
 * Counts probe calls with three atomic counters and records named classes once per class, loader
 * and kind, so concurrent callers can update it without locking. A caller checks shouldRegister
 * first, then register stores the name only when the key is newly added, so two racing callers
 * still store one entry per key.
 */
package com.torrenex.agent.base.probe;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counters of a probe (calls entered, completed, failed) and the classes it registered with a
 * name, each once per kind.
 */
public class ProbeStats {
    private final AtomicLong entered = new AtomicLong();
    private final AtomicLong completed = new AtomicLong();
    private final AtomicLong failed = new AtomicLong();
    private final Set<String> registered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> names = new ConcurrentHashMap<>();

    public void entered() {
        entered.incrementAndGet();
    }

    public void completed() {
        completed.incrementAndGet();
    }

    public void failed() {
        failed.incrementAndGet();
    }

    public long getEntered() {
        return entered.get();
    }

    public long getCompleted() {
        return completed.get();
    }

    public long getFailed() {
        return failed.get();
    }

    /**
     * Joins class name, loader identity hash and kind, so one class name from two loaders or under
     * two kinds gives two keys, e.g. kind 3 ends in "#3".
     */
    private static String key(Class<?> c, int kind) {
        return c.getName() + "@" + System.identityHashCode(c.getClassLoader()) + "#" + kind;
    }

    /**
     * Returns false for a null class; register re-checks through add, since the key may be added
     * between the two calls.
     */
    public boolean shouldRegister(Class<?> c, int kind) {
        return c != null && !registered.contains(key(c, kind));
    }

    public void register(Class<?> c, String name, String description, int kind) {
        if (registered.add(key(c, kind))) {
            // Names are keyed by name alone, so a new key registered under an existing name
            // replaces its description.
            names.put(name, description);
        }
    }

    public Map<String, String> getRegistered() {
        return names;
    }
}
