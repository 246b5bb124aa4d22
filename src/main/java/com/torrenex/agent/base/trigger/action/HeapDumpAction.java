/*
 * Writes a heap dump through the current platform, either as a plain file or, when a comment
 * header is wanted, gzip-compressed into a temp file. execute uses the configured file, full-GC
 * and numbering options and reports progress on the console. The public saveHeapDump with a
 * MessageWriter returns the written path, or null when the platform cannot dump or any step
 * throws.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.base.PlatformSelector;
import com.torrenex.agent.base.trigger.config.TriggerConfig;
import com.torrenex.agent.base.util.output.ConsoleWriter;
import com.torrenex.agent.base.util.output.MessageWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 
 * heap dump action
 */
public class HeapDumpAction extends Action {

	private String file;
	private boolean fullGc;
	private boolean number;

	public HeapDumpAction(TriggerConfig triggerConfig) {
		file = triggerConfig.getString("file");
		fullGc = triggerConfig.getBoolean("fullGc", false);
		number = triggerConfig.getBoolean("number", false);
	}

	public void execute() {
		saveHeapDump(ConsoleWriter.instance, file, fullGc, number, false);
	}

	public static String saveHeapDump(MessageWriter msgWriter, String fileName, boolean fullGc, boolean appendIndex,
			boolean includeCommentHeader) {
		if (!PlatformSelector.getPlatform().isHeapDumpSupported()) {
			printHprofWarning();
			return null;
		}
		try {
			// With a header, the dump is named with .dat, otherwise with .hprof; appendIndex picks
			// the first free numbered name.
			String hprofFile = ActionIo.uniqueFileName(fileName, extension(includeCommentHeader), appendIndex);
			String rawFileName = hprofFile;
			// With a header, the returned path becomes a new .hpz temp file in the agent's temp
			// directory, created before the dump is taken.
			if (includeCommentHeader) {
				File zipFile = File.createTempFile("jhd", ".hpz", AgentFiles.getTempDir());
				rawFileName = zipFile.getAbsolutePath();
			}
			saveHeapDump(msgWriter, hprofFile, fullGc);
			if (includeCommentHeader) {
				OutputStream out = new GZIPOutputStream(new FileOutputStream(rawFileName));
				try {
					InputStream in = new FileInputStream(hprofFile);
					try {
						in = new BufferedInputStream(in);
						// Reassigning out makes the outer finally close the buffered wrapper,
						// which flushes the remaining bytes into the gzip stream before it is
						// finished. If the dump file cannot be opened, the gzip stream itself is
						// closed.
						out = new BufferedOutputStream(out);
						ActionIo.copy(in, out);
					} finally {
						in.close();
					}
				} finally {
					out.close();
				}
				// Once compressed, the uncompressed dump is deleted, leaving only the temp file.
				new File(hprofFile).delete();
			}
			return rawFileName;
		} catch (Throwable t) {
			// Only one level of cause is unwrapped before the trace is printed.
			Throwable cause = t;
			if (cause.getCause() != null)
				cause = cause.getCause();
			System.err.println("JProfiler> Error saving heap snapshot:");
			cause.printStackTrace();
		}
		return null;
	}

	private static void printHprofWarning() {
		System.err.println("JProfiler> ************************************************");
		System.err.println("JProfiler> WARNING: Could not save HPROF snapshot. ");
		System.err.println("JProfiler> Only available on Java 6+ Hotspot VMs.");
		System.err.println("JProfiler> ************************************************");
	}

	public static void saveHeapDump(String file, boolean fullGc) throws Exception {
		saveHeapDump(ConsoleWriter.instance, file, fullGc);
	}

	/**
	 * Any existing file at the path is deleted before the platform writes the dump.
	 */
	public static void saveHeapDump(MessageWriter msgWriter, String file, boolean fullGc) throws Exception {
		(new File(file)).delete();
		msgWriter.println("Saving heap snapshot '" + file + "' ... ");
		PlatformSelector.getPlatform().dumpHeap(file, fullGc);
		msgWriter.println("Done.");
	}

	public static String extension(boolean includeCommentHeader) {
		return includeCommentHeader ? ".dat" : ".hprof";
	}
}
