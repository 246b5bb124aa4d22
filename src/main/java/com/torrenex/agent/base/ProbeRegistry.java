/*
 * Announces probe ids to a replaceable listener, at most once for registration and once for
 * unregistration until clear() is called. It tracks per-id bit flags in a map. The default
 * listener forwards both events to native methods. Register and unregister are synchronized, so
 * the check, the announcement and the flag update for an id do not interleave between those two
 * methods.
 */
package com.torrenex.agent.base;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A registry for probe IDs.
 */
public class ProbeRegistry {
    public interface ProbeListener {
        void onRegister(Class in, String id);
        void onUnregister(Class in, String id);
    }

    /**
     * Flag bits per id. For example, after a register the value is 1 and after a following
     * unregister it is 3. Once FLAG_ADDED is set, later registerProbe calls for that id stay
     * silent, even after an unregister, until clear().
     */
    private static ConcurrentHashMap<String, Integer> registeredFlags =
            new ConcurrentHashMap<String, Integer>();
    private static final int FLAG_ADDED   = 1 << 0;
    private static final int FLAG_REMOVED = 1 << 1;

    /**
     * Volatile, so a listener installed through setListener is seen by the next registration on
     * any thread.
     */
    private static volatile ProbeListener listener = new NativeProbeListener();

    private static native void e(Class in, String id);
    private static native void f(Class in, String id);

    public static void setListener(ProbeListener listener) {
        ProbeRegistry.listener = listener;
    }

    public static synchronized void registerProbe(Class in, String id) {
        int flags = getFlags(id);
        if ((flags & FLAG_ADDED) == 0) {
            // The listener runs before the flag is stored, so if it throws, the id stays unflagged
            // and the next call announces it again.
            listener.onRegister(in, id);
            registeredFlags.put(id, flags | FLAG_ADDED);
        }
    }

    public static synchronized void unregisterProbe(Class in, String id) {
        int flags = getFlags(id);
        if ((flags & FLAG_REMOVED) == 0) {
            listener.onUnregister(in, id);
            registeredFlags.put(id, flags | FLAG_REMOVED);
        }
    }

    /**
     * Forgets what was announced, so every id is announced again.
     */
    public static void clear() {
        registeredFlags.clear();
    }

    private static int getFlags(String id) {
        Integer flags = registeredFlags.get(id);
        return flags == null ? 0 : flags;
    }

    /**
     * Default listener, created at class initialization, that passes register events to e and
     * unregister events to f.
     */
    private static class NativeProbeListener implements ProbeListener {
        @Override
        public void onRegister(Class in, String id) {
            e(in, id);
        }
        @Override
        public void onUnregister(Class in, String id) {
            f(in, id);
        }
    }
}
