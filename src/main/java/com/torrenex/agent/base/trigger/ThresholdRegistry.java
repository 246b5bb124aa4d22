/*
 * Keeps two static lists of threshold triggers, one for CPU and one for heap, and feeds periodic
 * samples to them. create builds a trigger for the "cpuThreshold" or "heapThreshold" config type
 * and registers it in the matching list. check passes each sample, with one shared timestamp, to
 * every trigger in the matching list. All access to the lists is synchronized on the class.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ThresholdRegistry {
	private static List<ThresholdTrigger> cpuThresholds = new ArrayList<ThresholdTrigger>();
	private static List<ThresholdTrigger> heapThresholds = new ArrayList<ThresholdTrigger>();
	private static boolean cpuWarned = false;
	private static boolean heapWarned = false;
	
	public synchronized static void clear() {
		cpuThresholds.clear();
		heapThresholds.clear();
	}
	
	public synchronized static ThresholdTrigger register(ThresholdTrigger trigger, boolean cpu) {
		if (cpu) {
			cpuThresholds.add(trigger);
		} else {
			heapThresholds.add(trigger);
		}
		return trigger;
	}
	
	/**
	 * For any other type this returns null and registers nothing.
	 */
	public static ThresholdTrigger create(TriggerConfig config) throws IOException {
	    ThresholdTrigger trigger = null;
		String type = config.getType();
		if (type.equals("cpuThreshold")) {
			trigger = register(new ThresholdTrigger(config), true);
		} else if (type.equals("heapThreshold")) {
			trigger = register(new ThresholdTrigger(config), false);
		}
		return trigger;
	}
	
	/**
	 * A value of -1 means the sample is unavailable. Its triggers are then skipped, and a warning
	 * is printed once, only if triggers of that kind exist. clear does not reset the warned flags.
	 */
	public static synchronized void check(int heap, int cpu) {
		// One timestamp is taken per check so all triggers compare against the same moment.
		long now = System.currentTimeMillis(); 
		if (cpu == -1) {
			if (!cpuWarned) {
				if (cpuThresholds.size() > 0) {
					cpuWarned = true;
					System.err.println("JProfiler> *******************************************************************");
					// The wording of the warning depends on the java.vendor and java.version
					// system properties.
					if ((System.getProperty("java.vendor").startsWith("Sun")
							|| System.getProperty("java.vendor").startsWith("Oracle")) &&
							System.getProperty("java.version").compareTo("1.5") >= 0) {
						System.err.println("JProfiler> WARNING: CPU threshold triggers are not available.");						
					} else {
						System.err.println("JProfiler> WARNING: CPU threshold triggers are only available on Oracle JVMs");
					}
					System.err.println("JProfiler> *******************************************************************");
				}
			}
		} else {
			for (ThresholdTrigger trigger : cpuThresholds) {
				trigger.checkThreshold(cpu, now);
			}
		}

		if (heap == -1) {
			if (!heapWarned) {
				if (heapThresholds.size() > 0) {
					heapWarned = true;
					System.err.println("JProfiler> *******************************************************************");
					System.err.println("JProfiler> WARNING: Heap threshold triggers are not available.");
					System.err.println("JProfiler> *******************************************************************");
				}
			}
		} else {
			for (ThresholdTrigger trigger : heapThresholds) {
				trigger.checkThreshold(heap, now);
			}
		}
	}
}
