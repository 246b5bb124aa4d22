package com.torrenex.agent.util;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.util.logging.MetricCategory;

/**
 * Records an error of the agent under a log category and level; the error is written with its
 * stack trace when the level is enabled.
 */
public class ErrorRecorder {
    public static void record(MetricCategory category, int level, boolean user, Throwable t) {
        if (AgentLog.isEnabled(category, level))
            AgentLog.error(t);
    }
}
