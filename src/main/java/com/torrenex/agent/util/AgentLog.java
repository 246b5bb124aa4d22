package com.torrenex.agent.util;

import com.torrenex.agent.base.util.logging.MetricCategory;

/**
 * The agent log by category and level (see {@link com.torrenex.agent.AgentLog}); a message object
 * is written as its text, a Throwable with its stack trace.
 */
public class AgentLog {
    public static boolean isEnabled(MetricCategory category, int level) {
        return com.torrenex.agent.AgentLog.isEnabled(category, level);
    }

    public static void log(MetricCategory category, int level, boolean user, Object message) {
        if (message instanceof Throwable) {
            if (isEnabled(category, level)) {
                com.torrenex.agent.AgentLog.error((Throwable) message);
            }
        } else {
            com.torrenex.agent.AgentLog.log(category, level, user, "%s", message);
        }
    }

    public static void log(MetricCategory category, int level, boolean user, String format, Object... args) {
        com.torrenex.agent.AgentLog.log(category, level, user, format, args);
    }
}
