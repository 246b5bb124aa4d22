package com.torrenex.agent.base.probe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Spans of a probe: a span is started under a name and a kind and finished by its start time;
 * the count and total time per kind are kept.
 */
public class Spans {
    private final Map<Long, Integer> open = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicLong> counts = new ConcurrentHashMap<>();
    private final Map<Integer, AtomicLong> nanos = new ConcurrentHashMap<>();

    /**
     * Returns the start time, which finish takes back.
     */
    public long start(String name, int kind) {
        long start = System.nanoTime();
        while (open.putIfAbsent(start, kind) != null) {
            start++;
        }
        return start;
    }

    public void finish(long startNanos, Object result) {
        Integer kind = open.remove(startNanos);
        if (kind != null) {
            counts.computeIfAbsent(kind, k -> new AtomicLong()).incrementAndGet();
            nanos.computeIfAbsent(kind, k -> new AtomicLong()).addAndGet(System.nanoTime() - startNanos);
        }
    }

    public long getCount(int kind) {
        AtomicLong c = counts.get(kind);
        return c == null ? 0 : c.get();
    }

    public long getNanos(int kind) {
        AtomicLong c = nanos.get(kind);
        return c == null ? 0 : c.get();
    }

    public int getOpen() {
        return open.size();
    }
}
