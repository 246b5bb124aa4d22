package com.torrenex.agent.base.util;

/**
 * Whether the hooks for application servers are installed, and whether that happened on attach.
 */
public class ServerHooks {
    private static volatile boolean installed;
    private static volatile boolean attached;

    public static void install(boolean wasAttached) {
        installed = true;
        attached = wasAttached;
    }

    public static boolean isInstalled() {
        return installed;
    }

    public static boolean isAttached() {
        return attached;
    }
}
