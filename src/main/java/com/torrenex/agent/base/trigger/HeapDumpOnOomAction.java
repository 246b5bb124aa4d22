/*
 * Switches the JVM's heap-dump-on-OutOfMemoryError option on or off to follow this trigger's
 * active state, using the HotSpot diagnostic MBean.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;
import java.lang.management.ManagementFactory;

import javax.management.ObjectName;

/**
 * com.sun.management.HotSpotDiagnosticMXBean
 *
 * VMOption HeapDumpOnOutOfMemoryError
 */
public class HeapDumpOnOomAction extends TriggerBase {

	private static boolean warned = false;

	/**
	 * Tries the MBean only when java.version compares as at least "1.6" as a string. If that check
	 * fails or the call throws, a warning goes to stderr, and the static warned flag limits it to
	 * once per JVM.
	 */
	private static void applyHeapDumpOption(boolean bind) {
		String version = System.getProperty("java.version");
		try {
			if (version.compareTo("1.6") >= 0) {
				setHotSpotOption(bind);
				return;
			}
		} catch (Throwable ignore) {
		}
		if (warned) {
			return;
		}
		System.err.println("JProfiler> **********************************************************");
		System.err.println("JProfiler> WARNING: Could not set the OutOfMemory trigger");
		System.err.println("JProfiler> programmatically. This is only possible on Java 6 VMs or");
		System.err.println("JProfiler> better from Oracle.");
		System.err.println("JProfiler> **********************************************************");
		warned = true;
	}

	private static void setHotSpotOption(boolean bind) throws Exception {
		// Invokes setVMOption by name through the platform MBean server, so no compile-time
		// dependency on com.sun.management classes is needed.
		ManagementFactory.getPlatformMBeanServer().invoke(
				new ObjectName("com.sun.management:type=HotSpotDiagnostic"),
				"setVMOption",
				new Object[] { "HeapDumpOnOutOfMemoryError", bind ? "true" : "false" },
				new String[] { "java.lang.String", "java.lang.String" });
	}

	public HeapDumpOnOomAction(TriggerConfig config) throws IOException {
		super(config);
		onEnabledChanged(isActive());
	}

	@Override
	protected void onEnabledChanged(boolean enabled) {
		applyHeapDumpOption(enabled);
	}
}
