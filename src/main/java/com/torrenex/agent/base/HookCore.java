package com.torrenex.agent.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hooks by id: instrumented code calls invoke with the hook id, and the registered hook gets the
 * class, the instance and the arguments. Nothing is called while disabled.
 */
public class HookCore {
    public interface Hook {
        void invoke(Class cl, Object thiz, Object[] args) throws Throwable;

        void flush();
    }

    private static final Map<Integer, Hook> hooks = new ConcurrentHashMap<>();
    private static volatile boolean enabled;

    public static void register(int id, Hook hook) {
        hooks.put(id, hook);
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void invoke(int id, Class cl, Object thiz, Object o1, Object o2, Object o3, Object o4, Object o5) throws Throwable {
        invoke(id, cl, thiz, new Object[] {o1, o2, o3, o4, o5});
    }

    public static void invoke(int id, Class cl, Object thiz, Object[] args) throws Throwable {
        if (!enabled) {
            return;
        }
        Hook hook = hooks.get(id);
        if (hook != null) {
            hook.invoke(cl, thiz, args);
        }
    }

    public static void flushHooks() {
        for (Hook hook : hooks.values()) {
            hook.flush();
        }
    }
}
