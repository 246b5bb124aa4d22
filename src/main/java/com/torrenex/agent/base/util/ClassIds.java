/*
 * Assigns each class a number from a shared counter the first time idOf sees it, starting at 1,
 * and returns that number on later calls.
 */
package com.torrenex.agent.base.util;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stable ids for classes.
 */
public class ClassIds {
    private static final Map<Class, Long> ids = new WeakHashMap<>();
    private static final AtomicLong next = new AtomicLong(1);

    public static synchronized long idOf(Class clazz) {
        Long id = ids.get(clazz);
        if (id == null) {
            id = next.getAndIncrement();
            ids.put(clazz, id);
        }
        return id;
    }
}
