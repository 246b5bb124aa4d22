/*
 * Static logging facade for probes: messages and errors go to a replaceable LogSink, by default a
 * console sink. A debug system property, read once at class load, controls it. Any value other
 * than "off", with unset counting as "off", enables console error printing. The value "fail" also
 * makes logError and log(String) end the JVM with status 1.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.util.log.Log;
import com.torrenex.agent.base.util.logging.MetricCategory;

public class ProbeLogger {
	
	public interface LogSink {
		
		boolean isEnabled();
		
		void log(MetricCategory category, int level, String message);
		
		void logError(Throwable t);
	}
	
	private static boolean logEnabled = !"off".equals(System.getProperty("jprofiler.probeDebug", "off"));
	
	private static boolean exitOnFail = "fail".equals(System.getProperty("jprofiler.probeDebug"));

	/**
	 * volatile so a sink installed by setLogger is seen by all threads.
	 */
	private static volatile LogSink logger = new ConsoleLogger();
	
	private static class ConsoleLogger implements LogSink {

		/**
		 * Messages are filtered only by Log's category and level; logEnabled gates errors alone.
		 */
		public void log(MetricCategory category, int level, String message) {
			if(Log.isEnabled(category, level)) {
				Log.print(message + "\n");
			}
		}

		public void logError(Throwable t) {
			if(logEnabled) {
				Log.printError(t);
			}
		}

		public boolean isEnabled() { return true; }
		
	}
	
	public static void setLogger(LogSink logger) {
		ProbeLogger.logger = logger;
	}
	
	public static boolean isEnabled() {
		return logger.isEnabled();
	}
	
	public static void log(MetricCategory category, int level, String message) {
		logger.log(category, level, message);
	}
	
	public static void logError(Throwable t) {
		logger.logError(t);
		if(exitOnFail) {
			System.exit(1);
		}
	}
	
	/**
	 * Uses category COMMON at level 0, and with "fail" set it exits even though this is a plain
	 * message.
	 */
	public static void log(String message) {
		logger.log(MetricCategory.COMMON, 0, message);
		if(exitOnFail) {
			System.exit(1);
		}
	}

}
