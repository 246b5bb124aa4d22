package com.torrenex.agent;

/**
 * Errors of the agent's diagnostics, written to the agent log.
 */
public class ErrorLog {

	public static void log(Throwable t) {
		AgentLog.error(t);
	}
}
