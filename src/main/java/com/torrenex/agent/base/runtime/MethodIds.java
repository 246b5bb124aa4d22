/*
 * Assigns each configured method a positive id, counting up from 1 in order of first request. The
 * mapping is kept in both directions, so an id can be turned back into its CallInfo.
 */
package com.torrenex.agent.base.runtime;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Ids for configured methods; the instrumentation passes them to the interceptor chains. A method
 * without class or method name gets 0.
 */
public class MethodIds {
    private static final Map<CallInfo, Integer> ids = new ConcurrentHashMap<>();
    private static final Map<Integer, CallInfo> methods = new ConcurrentHashMap<>();
    /**
     * Guarded by resolve being synchronized; the maps are concurrent, so lookup and all need no
     * lock.
     */
    private static int nextId = 1;

    public static synchronized int resolve(CallInfo info) {
        // 0 marks a method without a class or method name; such a CallInfo is not stored, so
        // lookup(0) gives null.
        if (info.getClassName() == null || info.getMethodName() == null) {
            return 0;
        }
        Integer id = ids.get(info);
        if (id == null) {
            id = nextId++;
            ids.put(info, id);
            methods.put(id, info);
        }
        return id;
    }

    public static int register(CallInfo info) {
        return resolve(info);
    }

    public static CallInfo lookup(int id) {
        return methods.get(id);
    }

    public static Collection<CallInfo> all() {
        return methods.values();
    }
}
