package com.torrenex.agent.util;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.util.logging.MetricCategory;

/**
 * Debug messages of the agent, written through the agent log when their level is enabled.
 */
public class DebugLog {
    public static boolean isEnabled(MetricCategory category, int level) {
        return AgentLog.isEnabled(category, level);
    }

    public static void log(MetricCategory category, int level, boolean user, Object message) {
        AgentLog.log(category, level, user, "%s", message);
    }
}
