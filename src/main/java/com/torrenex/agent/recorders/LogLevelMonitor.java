/*
 * Counts warning and error log events from five logging frameworks so the agent's log recorder can
 * tally them. getInterceptionMethods lists the intercepted logging methods and names a handler for
 * each. The instrumentation then calls hook, which routes each event to recordJavaLog or
 * recordOtherLog. Both map the event's level to recordWarning or recordError on the shared log
 * recorder.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.Agent;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrumentation.HookTarget;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Monitors log calls for warnings and errors and flags them.
 */
public class LogLevelMonitor extends AbstractInterceptor implements HookTarget {

	/**
	 * Static, so one switch covers every instance; while false, both record methods return without
	 * counting.
	 */
	private static boolean enabled = true;

	public static void setEnabled(boolean enabled1) {
		enabled = enabled1;
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods() {
		// For each entry, withArguments picks the argument that carries the level (argument 0 for
		// the record-based methods, the Priority at 1 for log4j, the Level at 2 for log4j2 and
		// logback), and withHandler names the key that hook dispatches on.
		return new InterceptionMethod[] {
				new InterceptedClass("java/util/logging/Logger", "log", "(Ljava/util/logging/LogRecord;)V", 6144)
						.withArguments(new int[] { 0 }).withHandler("javaLog"),
				new InterceptedClass("org/jboss/logmanager/LoggerNode", "publish", "(Lorg/jboss/logmanager/ExtLogRecord;)V",
						6144).withArguments(new int[] { 0 }).withHandler("javaLog"),

				new InterceptedClass("org/apache/log4j/Category", "forcedLog", "(Ljava/lang/String;Lorg/apache/log4j/Priority;Ljava/lang/Object;"
						+ "Ljava/lang/Throwable;)V", 6144).withArguments(new int[] { 1 }).withHandler("otherLog"),
				new InterceptedClass("org/apache/logging/log4j/core/Logger", "log", "(Lorg/apache/logging/log4j/Marker;Ljava/lang/String;"
						+ "Lorg/apache/logging/log4j/Level;Lorg/apache/logging/log4j/message/Message;Ljava/lang/Throwable;)V",
						6144).withArguments(new int[] { 2 }).withHandler("otherLog"),
				new InterceptedClass("ch/qos/logback/classic/Logger", "buildLoggingEventAndAppend", "(Ljava/lang/String;Lorg/slf4j/Marker;"
						+ "Lch/qos/logback/classic/Level;Ljava/lang/String;[Ljava/lang/Object;Ljava/lang/Throwable;)V",
						6144).withArguments(new int[] { 2 }).withHandler("otherLog"),

		};
	}

	/**
	 * Levels are compared by identity with Level.WARNING and Level.SEVERE, so any other Level
	 * instance, such as INFO or a custom level, counts nothing.
	 */
	public void recordJavaLog(Class c, Object o, LogRecord record) {
		if (enabled && record != null) {
			Level level = record.getLevel();
			if (level == Level.WARNING) {
				Agent.getInstance().getLogRecorder().recordWarning();
			} else if (level == Level.SEVERE) {
				Agent.getInstance().getLogRecorder().recordError();
			}
		}
	}

	/**
	 * Only the exact text of the level's toString counts: "WARN" is a warning, "ERROR" or "FATAL"
	 * an error, and anything else, including other case, is ignored.
	 */
	public void recordOtherLog(Class c, Object o, Object record) {
		if (enabled && record != null) {
			String level = record.toString();
			if ("WARN".equals(level)) {
				Agent.getInstance().getLogRecorder().recordWarning();
			} else if ("ERROR".equals(level) || "FATAL".equals(level)) {
				Agent.getInstance().getLogRecorder().recordError();
			}
		}
	}


	/**
	 * The entry hooks of the logging methods: handler "javaLog" or "otherLog" with the class, the
	 * logger and the argument that carries the level.
	 */
	@Override
	public void hook(int phase, String key, boolean explicitArgs, Object[] values) {
		// values holds the class, the logger and the level argument, so a call with fewer than
		// three values or outside the enter phase carries nothing to count.
		if (phase != ENTER || values == null || values.length < 3) {
			return;
		}
		if ("javaLog".equals(key)) {
			// A third value that is not a LogRecord is passed as null, which recordJavaLog skips.
			recordJavaLog((Class) values[0], values[1], values[2] instanceof LogRecord ? (LogRecord) values[2] : null);
		} else if ("otherLog".equals(key)) {
			recordOtherLog((Class) values[0], values[1], values[2]);
		}
	}
}
