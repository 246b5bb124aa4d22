/*
 * Process-wide switch, on until setEnabled(false); volatile so every thread sees the latest value.
 */
package com.torrenex.agent.base;

/**
 * Whether per-call tracking is on.
 */
public class CallTracking {
    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
