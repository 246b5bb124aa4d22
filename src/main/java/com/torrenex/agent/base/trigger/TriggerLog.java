/*
 * Holds the shared writer that trigger output goes to, stdout by default, and lets a config switch
 * it to a file or to stderr.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Output target for trigger log messages.
 */
public class TriggerLog {
	public static PrintWriter writer = new PrintWriter(System.out, true);
	
	private static PrintWriter openFile;
	
	public static void configure(TriggerConfig config) {
		String logTarget = config.getString("logTarget");
		if ("file".equals(logTarget)) {
			try {
				// The new file is opened before the old one is closed, so a failed open leaves the
				// current writer in use; FileWriter overwrites an existing file.
				PrintWriter opened = new PrintWriter(new FileWriter(config.getString("logFile")), true);
				if (openFile != null) {
					openFile.close();
				}
				writer = openFile = opened;
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else if ("stderr".equals(logTarget)) {
			writer = new PrintWriter(System.err, true);
		}
	}
}
