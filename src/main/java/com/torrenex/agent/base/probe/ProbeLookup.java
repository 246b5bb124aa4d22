/*
 * Keeps a process-wide map from probe id to handler. initialize swaps in a new empty map through
 * the volatile field, dropping earlier registrations; register and handlerFor use whichever map is
 * current.
 */
package com.torrenex.agent.base.probe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The handlers of the probes by id, for the hook dispatcher.
 */
public class ProbeLookup {
    private static volatile Map<Integer, InterceptionHandler> handlers = new ConcurrentHashMap<>();

    public static void initialize() {
        handlers = new ConcurrentHashMap<>();
    }

    public static void register(int id, InterceptionHandler handler) {
        handlers.put(id, handler);
    }

    public static InterceptionHandler handlerFor(int id) {
        return handlers.get(id);
    }
}
