/*
 * Keeps a list of MBean servers without duplicates, plus a started flag; reset empties the list
 * but leaves the flag set.
 */
package com.torrenex.agent.base.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.management.MBeanServer;

/**
 * The MBean servers created in the monitored JVM.
 */
public class ServerRegistry {
    private static final List<MBeanServer> servers = new CopyOnWriteArrayList<>();
    private static volatile boolean started;

    public static void start() {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void add(MBeanServer server) {
        // null is ignored, and contains compares with equals, so adding the same server twice
        // keeps one entry.
        if (server != null && !servers.contains(server)) {
            servers.add(server);
        }
    }

    public static List<MBeanServer> getServers() {
        // Returns the live list; iterating it sees a snapshot, as CopyOnWriteArrayList gives.
        return servers;
    }

    public static void reset() {
        servers.clear();
    }
}
