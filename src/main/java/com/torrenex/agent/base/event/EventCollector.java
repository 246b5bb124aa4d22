/*
 * Forwards events to HookCore.invoke unless the static switch is off, and flush passes straight
 * through to HookCore.flushHooks.
 */
package com.torrenex.agent.base.event;

import com.torrenex.agent.base.HookCore;

/**
 * Events from instrumented code, by id; they go to the hooks of HookCore.
 */
public class EventCollector {
    private static volatile boolean enabled = true;

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static void fire(int id, Class cl, Object thiz, Object o1, Object o2, Object o3, Object o4, Object o5) throws Throwable {
        // The array always has five slots, holding exactly what the caller passed, nulls included.
        fire(id, cl, thiz, new Object[] {o1, o2, o3, o4, o5});
    }

    public static void fire(int id, Class cl, Object thiz, Object[] args) throws Throwable {
        // While disabled, events are dropped rather than queued.
        if (enabled) {
            HookCore.invoke(id, cl, thiz, args);
        }
    }

    public static void flush() {
        HookCore.flushHooks();
    }
}
