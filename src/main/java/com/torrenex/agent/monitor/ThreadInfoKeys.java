/*
 * Constant key strings for thread information, each equal to its own field name.
 */
package com.torrenex.agent.monitor;

public interface ThreadInfoKeys {
	public static final String infoType = "infoType";
	public static final String thread = "thread";
	public static final String nativeId = "nativeId";
	public static final String javaId = "javaId";
	public static final String threadName = "threadName";
	public static final String stackTrace = "stackTrace";
}
