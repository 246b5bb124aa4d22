package com.torrenex.agent.base.util;

import com.torrenex.agent.base.server.ServerRegistry;

import javax.management.MBeanServer;

/**
 * Whether the hooks for MBean servers are installed (and whether that happened on attach), and
 * the platform MBean server once it is created.
 */
public class ServerHooks {
    private static volatile boolean installed;
    private static volatile boolean attached;
    private static volatile MBeanServer platformServer;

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

    public static void platformServerCreated(MBeanServer server) {
        platformServer = server;
        ServerRegistry.add(server);
    }

    public static MBeanServer getPlatformServer() {
        return platformServer;
    }
}
