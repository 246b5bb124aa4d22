package com.torrenex.agent.base;

import com.torrenex.agent.base.config.options.HeapDumpOptions;
import com.torrenex.agent.base.config.options.ProbeObjectType;
import com.torrenex.agent.base.config.options.ProbeValueType;
import com.torrenex.agent.base.api.options.ThreadRecordingOptions;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.concurrent.ExecutorInterceptor;
import com.torrenex.agent.base.snapshot.ProbeData;
import com.torrenex.agent.base.event.EventCollector;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.util.SnapshotCommand;
import com.torrenex.agent.base.util.SnapshotListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * A collection of static methods that can be used to control the profiler
 * programmatically.
 */
public class ProfilerController {
	/**
	 * This is printed whenever a call fails with UnsatisfiedLinkError or NoClassDefFoundError, so
	 * these errors never reach the caller.
	 */
	private static final String LIBRARY_MISSING_MESSAGE = "JProfiler> Native library not found. Ignoring controller call.";

	private static native void f(boolean enabled);

	private static native void q();

	private static native void g(boolean enabled);

	private static native void r();

	private static native void a(boolean recordCpuApp, boolean recordCpuWaitApp, boolean recordCpuWaitHotspots, boolean recordCpuIo,
			boolean recordCpuWaitIo, boolean recordSparklines, boolean recordAllocations, boolean runtimeStatistics);

	private static native void s();

	private static native void a(byte[] commandBuffer, Object callback);

	private static native void t();

	private static native void u();

	private static native void v();

	private static native void w();

	private static native void b(int ids, boolean statistics, boolean callerSensitive);

	private static native void x();

	private static native void y();

	private static native void z();

	private static native void b(int intervalMillis, int threadInterval);

	private static native void A();

	private static native void B();

	/**
	 * This is read once at class initialization. Boolean.getBoolean is true only if the property
	 * equals "true", ignoring case.
	 */
	private static boolean controllerDisabled = Boolean.getBoolean("jprofiler.disableController");

	/**
	 * @return true if the controller is disabled
	 */
	public static boolean isControllerDisabled() {
		return controllerDisabled;
	}

	/**
	 * Disable or enable the controller. The initial value is taken from the
	 * <code>jprofiler.disableController</code> system property.
	 * 
	 * @param controllerDisabled true to disable the controller
	 */
	public static void setControllerDisabled(boolean controllerDisabled) {
		ProfilerController.controllerDisabled = controllerDisabled;
	}

	/**
	 * Controls whether the profiler is currently recording or not.
	 * 
	 * @param recording true for recording enabled
	 */
	public static synchronized void setRecording(boolean recording) {
		try {
			// The ProfilerAgent call sits inside the try, so a missing agent class shows up as
			// NoClassDefFoundError and prints the message instead of propagating. Most methods
			// here follow this pattern.
			ProfilerAgent.noOp();
			// Caches are cleared only when recording is switched on, and before the native call.
			if (recording) {
				ProbeControl.clearCaches();
			}
			f(recording);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Controls whether the profiler is currently recording or not and sets
	 * the thread kinds to be recorded.
	 * 
	 * @param recording true for recording enabled
	 * @param codes the thread kinds to be recorded
	 */
	public static synchronized void setRecordingThreads(boolean recording, List<Integer> codes) {
		// Thread kinds are applied before recording changes, so recording starts with the new
		// kinds.
		ExecutorInterceptor.enableKinds(codes);
		setRecording(recording);
	}

	/**
	 * Controls whether the profiler is currently recording or not and applies
	 * the given thread recording options.
	 * @param recording true for recording enabled
	 * @param dynamic the thread recording options
	 */
	public static synchronized void setRecordingConfig(boolean recording, ThreadRecordingOptions dynamic) {
		ExecutorInterceptor.enableFrom(dynamic);
		setRecording(recording);
	}
	
	/**
	 * Stops the profiling session.
	 */
	public static synchronized void stopSession() {
		try {
			ProfilerAgent.noOp();
			q();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Applies the given thread recording options and controls whether the
	 * profiler is recording object allocations or not.
	 * 
	 * @param recordAllocations true for recording enabled
	 * @param dynamic the thread recording options
	 */
	public static synchronized void setCpuConfig(boolean recordAllocations, ThreadRecordingOptions dynamic) {
		ExecutorInterceptor.enableFrom(dynamic);
		setAllocationRecording(recordAllocations);
	}

	/**
	 * Controls whether the profiler is recording object allocations or not.
	 * 
	 * @param recordAllocations true for recording enabled
	 */
	public static synchronized void setAllocationRecording(boolean recordAllocations) {
		try {
			ProfilerAgent.noOp();
			g(recordAllocations);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Starts a new profiling session.
	 */
	public static synchronized void startSession() {
		try {
			ProfilerAgent.noOp();
			r();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Records a marker in the time graphs.
	 * 
	 * @param name the name of the marker
	 */
	public static synchronized void addMarker(String name) {
		addStyledMarker(name, null, false);
	}

	/**
	 * Records a marker in the time graphs.
	 * 
	 * @param name the name of the marker
	 * @param lineColor the line color in the time graphs
	 * @param dashed true for a dashed line, false for a solid line
	 */
	public static synchronized void addStyledMarker(String name, Integer lineColor, boolean dashed) {
		StringBuilder sb = new StringBuilder();
		// A style prefix is added only when a color or dashed is given. The color keeps its low 24
		// bits and drops leading zeros. Color 0x12FF0000 without dashed gives
		// "{#ff0000,solid,}name"; no color with dashed gives "{#none,dashed,}name". A null name
		// adds nothing.
		if (lineColor != null || dashed) {
			sb.append("{#");
			if (lineColor != null) {
				sb.append(Integer.toHexString(lineColor.intValue() & 0xffffff));
			} else {
				sb.append("none");
			}
			sb.append(',');
			sb.append(dashed ? "dashed" : "solid");
			sb.append(",}");
		}
		if (name != null) {
			sb.append(name);
		}
		try {
			ProfilerAgent.noOp();
			ProfilerAgent.a(sb.toString());
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Resets all session data.
	 */
	public static synchronized void resetSession() {
		try {
			s();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Runs a command in a separate thread and waits for it to finish.
	 * 
	 * @param command the command
	 */
	public static synchronized void runOfflineCommand(final HeapDumpOptions command) {
		try {
			ProfilerAgent.noOp();
			// The command runs on a separate named thread while the caller blocks on join. If the
			// caller is interrupted while waiting, the stack trace is printed and the method
			// returns while the command thread keeps running.
			Thread t = new Thread("_jprofiler_offline_comm") {
				public void run() {
					executeCommand(command);
				}
			};
			t.start();
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs a command in the calling thread.
	 * 
	 * @param command the command
	 */
	public static synchronized void runCommand(HeapDumpOptions command) {
		executeCommand(command);
	}

	private static void executeCommand(HeapDumpOptions command) {
		try {
			a(command.isRecordCpuApp(), command.isRecordCpuWaitApp(), command.isRecordCpuWaitHotspots(), command.isRecordCpuIo(),
					command.isRecordCpuWaitIo(), command.isRecordSparklines(), command.isRecordAllocations(), command.isRuntimeStatistics());
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Stops an offline session.
	 */
	public static synchronized void stopOfflineSession() {
		try {
			ProfilerAgent.noOp();
			// As in runOfflineCommand, the caller waits for the helper thread. Errors from the
			// native call are caught on that thread.
			Thread t = new Thread("_jprofiler_offline_comm") {
				public void run() {
					try {
						B();
					} catch (UnsatisfiedLinkError e) {
						System.err.println(LIBRARY_MISSING_MESSAGE);
					} catch (NoClassDefFoundError e) {
						System.err.println(LIBRARY_MISSING_MESSAGE);
					}
				}
			};
			t.start();
			t.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Saves a snapshot file.
	 * 
	 * @param snapshotFile the file to save to
	 */
	public static synchronized void saveSnapshot(File snapshotFile) {
		saveSnapshotFile(snapshotFile, false);
	}

	/**
	 * Saves a snapshot file.
	 * 
	 * @param snapshotFile the file to save to
	 * @param satisfiedLinkPresent true to save in the calling thread instead
	 * of a separate thread
	 * @return the file, possibly modified, where the snapshot was written to
	 */
	public static synchronized File saveSnapshotFile(final File snapshotFile, boolean satisfiedLinkPresent) {
		if (snapshotFile == null) {
			return null;
		}
		try {
			ProfilerAgent.noOp();
			// With satisfiedLinkPresent set, the snapshot is written on the calling thread.
			// Otherwise a helper thread writes it and returns the file through a one-element
			// array, which join makes visible here. If the wait is interrupted, null is returned.
			if (satisfiedLinkPresent) {
				return writeSnapshot(snapshotFile);
			}
			final File[] fReference = new File[1];
			Thread saveThread = new Thread("_jprofiler_offline_comm") {
				public void run() {
					fReference[0] = writeSnapshot(snapshotFile);
				}
			};
			saveThread.start();
			saveThread.join();
			return fReference[0];
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The path is made absolute. A temporary file replaces it if it is a directory, has no
	 * existing parent or cannot be opened for writing. Failures are printed, not thrown, and
	 * SnapshotListener.snapshotSaved gets the resulting file even when writing failed.
	 */
	private static File writeSnapshot(File f) {
		if (f != null) {
			try {
				f = f.getAbsoluteFile();
				if (f.isDirectory()) {
					f = createFallbackFile(f, "is a directory");
				} else if (f.getParentFile() == null || !f.getParentFile().isDirectory()) {
					f = createFallbackFile(f, "has no existing parent directory");
				} else if (!isWritable(f)) {
					f = createFallbackFile(f, "cannot be written");
				}
				a(SnapshotCommand.create(f, true), ProbeControl.getState());
			} catch (Throwable t) {
				System.err.println("JProfiler> Could not save snapshot");
				t.printStackTrace();
			}
			SnapshotListener.snapshotSaved(f);
		}
		return f;
	}

	/**
	 * Opening in "rw" mode creates the file if it does not exist, so a successful probe leaves an
	 * empty file behind.
	 */
	private static boolean isWritable(File externalParent) {
		try {
			RandomAccessFile raFile = new RandomAccessFile(externalParent, "rw");
			raFile.close();
			return true;
		} catch (Throwable ex) {
			return false;
		}
	}

	/**
	 * The temporary file name starts with "snap" and ends with ".jps", in
	 * AgentFiles.getTempDirectory(). An IOException here propagates to the caller.
	 */
	public static File createFallbackFile(File f, String problem) throws IOException {
		System.err.println("JProfiler> " + f.getAbsolutePath() + " " + problem + ". Using temporary file.");
		return File.createTempFile("snap", ".jps", AgentFiles.getTempDirectory());
	}

	/**
	 * The session methods above are synchronized on the class; this one and the start and stop
	 * methods below are not.
	 */
	public static void configure(int probeId, boolean isRecordingStatistics, boolean isCallerSensitive) {
		try {
			ProfilerAgent.noOp();
			b(probeId, isRecordingStatistics, isCallerSensitive);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Starts CPU sampling.
	 */
	public static void startCpuSampling() {
		try {
			ProfilerAgent.noOp();
			x();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Stops CPU sampling.
	 */
	public static void stopCpuSampling() {
		try {
			ProfilerAgent.noOp();
			y();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Starts monitor tracking.
	 */
	public static void startMonitorTracking() {
		try {
			ProfilerAgent.noOp();
			z();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Starts or stops event collection.
	 */
	public static void setCollectionEnabled(boolean enabled) {
		try {
			ProfilerAgent.noOp();
			EventCollector.setEnabled(enabled);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Starts the probes.
	 */
	public static void startProbes() {
		try {
			ProfilerAgent.noOp();
			t();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Stops the probes.
	 */
	public static void stopProbes() {
		try {
			ProfilerAgent.noOp();
			u();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Sets the sampling intervals.
	 * 
	 * @param microseconds the first sampling interval
	 * @param milliseconds the second sampling interval
	 */
	public static void setSamplingInterval(int microseconds, int milliseconds) {
		try {
			ProfilerAgent.noOp();
			b(microseconds, milliseconds);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Sets the default sampling interval
	 */
	public static void setDefaultSampling() {
		setSamplingInterval(100, 100000);
	}

	/**
	 * Start introspection.
	 */
	public static void startIntrospection() {
		try {
			ProfilerAgent.noOp();
			A();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Start memory tracking.
	 */
	public static void startMemoryTracking() {
		try {
			ProfilerAgent.noOp();
			v();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Stop memory tracking.
	 */
	public static void stopMemoryTracking() {
		try {
			ProfilerAgent.noOp();
			w();
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * The file where the next snapshot will be written to.
	 */
	private static volatile File currentFile = null;

	/**
	 * Sets the file that {@link #ensureSnapshotFile()} saves a snapshot to.
	 * A null file is ignored.
	 * 
	 * @param fi the snapshot file
	 */
	public static void setSnapshotFile(File fi) {
		if (fi == null)
			return;
		// Only the first non-null file also calls ProfilerAgent.enableAttach(true). Later calls
		// just replace the file.
		if (currentFile == null) {
			currentFile = fi;
			ProfilerAgent.a(true);
		} else {
			currentFile = fi;
		}
	}

	static void ensureSnapshotFile() {
		// The volatile field is read once, so the null check and the save use the same file.
		// Saving happens on the calling thread.
		File fi = currentFile;
		if (fi != null) {
			saveSnapshotFile(fi, true);
		}
	}

	/**
	 * Starts tracking for the given probe type.
	 * 
	 * @param probeType the probe type
	 */
	public static void startTracking(String probeType, boolean probeId, boolean... methodSelections) {
		trackClasses(probeType, true, probeId, methodSelections);
	}

	/**
	 * Stops tracking for the given probe type.
	 * 
	 * @param probeType the probe type
	 */
	public static void stopTracking(String probeType) {
		trackClasses(probeType, false, false, null);
	}

	/**
	 * Starts method tracking for the given probe type.
	 * 
	 * @param probeType the probe type
	 * @param probeIds the probe IDs for the methods
	 * @param objectType the type of object to track
	 * @param valueType the value type of the tracked objects
	 */
	public static void startMethodTracking(String probeType, String[] probeIds, ProbeObjectType objectType, ProbeValueType valueType) {
		trackMethods(probeType, probeIds, objectType, valueType, true);
	}

	/**
	 * Stops method tracking for the given probe type.
	 * 
	 * @param probeType the probe type
	 * @param probeIds the probe IDs for the methods
	 * @param objectType the type of object to track
	 * @param valueType the value type of the tracked objects
	 */
	public static void stopMethodTracking(String probeType, String[] probeIds, ProbeObjectType objectType, ProbeValueType valueType) {
		trackMethods(probeType, probeIds, objectType, valueType, false);
	}

	private static synchronized void trackMethods(String probeType, String[] probeIds, ProbeObjectType objectType, ProbeValueType valueType,
			boolean start) {
		try {
			ProfilerAgent.noOp();
			ProbeData data = new ProbeData(probeIds, objectType, valueType);
			ProfilerAgent.invokeProbes(probeType, data, start, true);
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException from building ProbeData or from invokeProbes is reported
			// as an unsupported combination of value type, object type and probe type.
			System.err.println("JProfiler> Tracking " + valueType + " of " + objectType + " for " + probeType + " is not available");
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Starts or stops tracking for the given probe type.
	 * 
	 * @param probeType the probe type
	 * @param include true to start, false to stop tracking
	 */
	public static synchronized void trackClasses(String probeType, boolean include, boolean probeId, boolean[] methodSelections) {
		try {
			ProfilerAgent.noOp();
			ProfilerAgent.invokeProbes(probeType, include, probeId, methodSelections, true);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Enables or disables a trigger option.
	 */
	public static void setRemoteOption(boolean enable, String option) {
		try {
			TriggerManager.setTriggerEnabled(enable, option);
		} catch (UnsatisfiedLinkError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		} catch (NoClassDefFoundError e) {
			System.err.println(LIBRARY_MISSING_MESSAGE);
		}
	}

	/**
	 * Sets the enabled flag of the trigger manager.
	 */
	public static void setMachineFlag(boolean value) {
		// This writes the field directly, without the library checks of the other methods.
		TriggerManager.enabled = value;
	}

	/**
	 * The class is used only through its static methods.
	 */
	private ProfilerController() {
	}
}
