package com.torrenex.agent.base.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Application servers detected in the monitored JVM.
 */
public class ServerRegistry {
    private static final List<String> servers = new CopyOnWriteArrayList<>();
    private static volatile boolean started;

    public static void start() {
        started = true;
    }

    public static boolean isStarted() {
        return started;
    }

    public static void register(String server) {
        servers.add(server);
    }

    public static List<String> getServers() {
        return servers;
    }

    public static void reset() {
        servers.clear();
    }
}
