package com.torrenex.agent.base.util.log;

import com.torrenex.agent.base.util.logging.MetricCategory;

/**
 * Agent log on stderr.
 */
public class Log {
    private static volatile int level = Integer.getInteger("torrenex.logLevel", 1);

    public static boolean isEnabled(MetricCategory category, int minLevel) {
        return level >= minLevel;
    }

    public static void print(String message) {
        System.err.println(message);
    }

    public static void printError(Throwable t) {
        t.printStackTrace();
    }
}
