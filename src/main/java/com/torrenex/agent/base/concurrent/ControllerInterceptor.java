package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.runtime.controller.ControllerApi;
import com.torrenex.agent.base.config.options.HeapDumpOptions;
import com.torrenex.agent.base.config.options.ProbeObjectType;
import com.torrenex.agent.base.runtime.controller.ProbeRecordingOptions;
import com.torrenex.agent.base.config.options.ProbeValueType;
import com.torrenex.agent.base.api.options.ThreadRecordingOptions;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrumentation.HookTarget;

import java.io.File;
import java.lang.reflect.Method;

import org.jetbrains.annotations.NotNull;

/**
 * Forwards calls on the Controller and ThreadState classes to ControllerApi and ProfilerAgent.
 * Every handler takes the class and instance parameters first, followed by the forwarded call
 * arguments in declaration order.
 */
public class ControllerInterceptor extends AbstractInterceptor implements HookTarget {
	private static final String controllerClass = "com/torrenex/agent/base/api/controller/Controller";
	private static final String threadStateClass = "com/torrenex/agent/base/api/probe/injected/ThreadState";
	/**
	 * These are argument index arrays. leadingArgsN selects the first N arguments, e.g.
	 * leadingArgs2 = {0, 1} for "(ZL...TrackingOptions;)V". Every entry with that parameter count
	 * is given the same array instance.
	 */
	int[] leadingArgs1 = {0};
	int[] leadingArgs2 = {0, 1};
	int[] leadingArgs3 = {0, 1, 2};
	int[] leadingArgs4 = {0, 1, 2, 3};

	/**
	 * Each entry names the owner class, the method and its JVM descriptor. Its argument array must
	 * match the descriptor's parameter count: "(IZZ)V" has three parameters and uses leadingArgs3,
	 * while "()V" entries pass none. Overloads such as the two startCPURecording variants differ
	 * only by descriptor and handler name.
	 */
	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] { //
				new InterceptedClass(controllerClass, "startCPURecording", "(Z)V", 6144)//
						.handler("startCPURecording")
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "startCPURecording", "(ZLcom/jprofiler/api/controller/TrackingOptions;)V", 6144) //
						.handler("startCPURecording2") //
						.arguments(leadingArgs2), //
				new InterceptedClass(controllerClass, "stopCPURecording", "()V", 6144) //
						.handler("stopCPURecording"), //
				new InterceptedClass(controllerClass, "startProbeRecording", "(Ljava/lang/String;Z)V", 6144) //
						.handler("startProbeRecording") //
						.arguments(leadingArgs2), //
				new InterceptedClass(controllerClass, "startProbeRecording", "(Ljava/lang/String;Lcom/jprofiler/api/controller/ProbeRecordingOptions;)V", 6144) //
						.handler("startProbeRecording2") //
						.arguments(leadingArgs2), //
				new InterceptedClass(controllerClass, "stopProbeRecording",	"(Ljava/lang/String;)V", 6144) //
						.handler("stopProbeRecording") //
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "startProbeTracking", "(Ljava/lang/String;[Ljava/lang/String;Lcom/jprofiler/api/controller/ProbeObjectType;Lcom/jprofiler/api/controller/ProbeValueType;)V", 6144) //
						.handler("startProbeTracking") //
						.arguments(leadingArgs4), //
				new InterceptedClass(controllerClass, "stopProbeTracking",	"(Ljava/lang/String;[Ljava/lang/String;Lcom/jprofiler/api/controller/ProbeObjectType;Lcom/jprofiler/api/controller/ProbeValueType;)V", 6144) //
						.handler("stopProbeTracking") //
						.arguments(leadingArgs4), //
				new InterceptedClass(controllerClass, "startComplexityRecording",	"()V", 6144) //
						.handler("startComplexityRecording"), //
				new InterceptedClass(controllerClass, "stopComplexityRecording",	"()V", 6144) //
						.handler("stopComplexityRecording"), //
				new InterceptedClass(controllerClass, "startCallTracer", "(IZZ)V", 6144) //
						.handler("startCallTracer") //
						.arguments(leadingArgs3), //
				new InterceptedClass(controllerClass, "stopCallTracer",	"()V", 6144) //
						.handler("stopCallTracer"), //
				new InterceptedClass(controllerClass, "startMethodStatsRecording",	"()V", 6144) //
						.handler("startMethodStatsRecording"), //
				new InterceptedClass(controllerClass, "stopMethodStatsRecording",	"()V", 6144) //
						.handler("stopMethodStatsRecording"), //
				new InterceptedClass(controllerClass, "startMonitorRecording",	"()V", 6144) //
						.handler("startMonitorRecording"), //
				new InterceptedClass(controllerClass, "startMonitorRecording",	"(II)V", 6144) //
						.handler("startMonitorRecording2") //
						.arguments(leadingArgs2), //
				new InterceptedClass(controllerClass, "stopMonitorRecording",	"()V", 6144) //
						.handler("stopMonitorRecording"), //
				new InterceptedClass(controllerClass, "startAllocRecording", "(Z)V", 6144) //
						.handler("startAllocRecording") //
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "startAllocRecording", "(ZLcom/jprofiler/api/controller/TrackingOptions;)V", 6144) //
						.handler("startAllocRecording2") //
						.arguments(leadingArgs2), //
				new InterceptedClass(controllerClass, "stopAllocRecording",	"()V", 6144) //
						.handler("stopAllocRecording"), //
				new InterceptedClass(controllerClass, "addBookmark", "(Ljava/lang/String;)V", 6144) //
						.handler("addBookmark") //
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "addBookmark", "(Ljava/lang/String;IZ)V", 6144) //
						.handler("addBookmark2") //
						.arguments(leadingArgs3), //
				new InterceptedClass(controllerClass, "triggerThreadDump",	"()V", 6144) //
						.handler("triggerThreadDump"), //
				new InterceptedClass(controllerClass, "triggerHeapDump",	"()V", 6144) //
						.handler("triggerHeapDump"), //
				new InterceptedClass(controllerClass, "triggerHeapDump", "(Lcom/jprofiler/api/controller/HeapDumpOptions;)V", 6144) //
						.handler("triggerHeapDump2") //
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "markHeap",	"()V", 6144) //
						.handler("markHeap"), //
				new InterceptedClass(controllerClass, "saveSnapshot",	"(Ljava/io/File;)V", 6144) //
						.handler("saveSnapshot") //
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "startThreadProfiling",	"()V", 6144) //
						.handler("startThreadProfiling"), //
				new InterceptedClass(controllerClass, "stopThreadProfiling",	"()V", 6144) //
						.handler("stopThreadProfiling"), //
				new InterceptedClass(controllerClass, "startVMTelemetryRecording",	"()V", 6144) //
						.handler("startVMTelemetryRecording"), //
				new InterceptedClass(controllerClass, "stopVMTelemetryRecording",	"()V", 6144) //
						.handler("stopVMTelemetryRecording"), //
				new InterceptedClass(controllerClass, "saveSnapshotOnExit",	"(Ljava/io/File;)V", 6144) //
						.handler("saveSnapshotOnExit") //
						.arguments(leadingArgs1), //
				new InterceptedClass(controllerClass, "enableTriggerGroup",	"(ZLjava/lang/String;)V", 6144) //
						.handler("enableTriggerGroup") //
						.arguments(leadingArgs2), //
				new InterceptedClass(controllerClass, "enableTriggers", "(Z)V", 6144) //
						.handler("enableTriggers") //
						.arguments(leadingArgs1), //
				
				new InterceptedClass(threadStateClass, "enter", "()V", 6144) //
					.handler("enterThreadState"), //
				new InterceptedClass(threadStateClass, "exit", "()V", 6144) //
					.handler("exitThreadState") //
				};
	}

	/**
	 * Calls the handler method that the entry's handler name names (only enter is hooked).
	 */
	public void hook(int phase, String key, boolean explicitArgs, Object[] values) throws Throwable {
		HookTarget.Invoker.invokeByName(this, phase, key, values);
	}

	public void startCPURecording(Class clazz, Object instance, boolean offline) {
		ControllerApi.startCPURecording(offline);
	}

	/**
	 * The options object arrives untyped and is copied by reflection. A null options object throws
	 * in buildThreadOptions before recording starts.
	 */
	public void startCPURecording2(Class clazz, Object instance, boolean offline, Object options) {
		ControllerApi.startCPURecording(offline, buildThreadOptions(options));
	}

	public void stopCPURecording(Class clazz, Object instance) {
		ControllerApi.stopCPURecording();
	}

	public void startProbeRecording(Class clazz, Object instance, String probeId, boolean offline) {
		ControllerApi.startProbeRecording(probeId, offline);
	}

	public void startProbeRecording2(Class clazz, Object instance, String probeId, Object options) {
		// A null options object throws NullPointerException here, before ControllerApi is called.
		// Flags whose getter fails keep the ProbeRecordingOptions defaults.
		Class<?> optionsClass = options.getClass();
		ProbeRecordingOptions controllerOptions = new ProbeRecordingOptions();
		controllerOptions.setEvents(invokeBooleanGetter(options, optionsClass, "isEvents", controllerOptions.isEvents()));
		controllerOptions.setConnectionLeaks(invokeBooleanGetter(options, optionsClass, "isConnectionLeaks", controllerOptions.isConnectionLeaks()));
		ControllerApi.startProbeRecording(probeId, controllerOptions);
	}

	public void stopProbeRecording(Class clazz, Object instance, String probeId) {
		ControllerApi.stopProbeRecording(probeId);
	}

	public void startProbeTracking(Class clazz, Object instance, String probeId, String[] includeFilter, Enum objectType, Enum valueType) {
		// Constants are matched by name, not ordinal, so both enum types must share the names. An
		// unknown name throws IllegalArgumentException and a null argument throws
		// NullPointerException, both before tracking starts.
		ControllerApi.startProbeTracking(probeId, includeFilter, ProbeObjectType.valueOf(objectType.name()), ProbeValueType.valueOf(valueType.name()));
	}

	public void stopProbeTracking(Class clazz, Object instance, String probeId, String[] excludeFilter, Enum objectType, Enum valueType) {
		// Uses the same name-based conversion as startProbeTracking, and the filter array is
		// passed through.
		ControllerApi.stopProbeTracking(probeId, excludeFilter, ProbeObjectType.valueOf(objectType.name()), ProbeValueType.valueOf(valueType.name()));
	}

	public void startComplexityRecording(Class clazz, Object instance) {
		ControllerApi.startComplexityRecording();
	}

	public void stopComplexityRecording(Class clazz, Object instance) {
		ControllerApi.stopComplexityRecording();
	}

	public void startCallTracer(Class clazz, Object instance, int minMillis, boolean externalCalls, boolean offline) {
		ControllerApi.startCallTracer(minMillis, externalCalls, offline);
	}

	public void stopCallTracer(Class clazz, Object instance) {
		ControllerApi.stopCallTracer();
	}

	public void startMethodStatsRecording(Class clazz, Object instance) {
		ControllerApi.startMethodStatsRecording();
	}

	public void stopMethodStatsRecording(Class clazz, Object instance) {
		ControllerApi.stopMethodStatsRecording();
	}

	public void startMonitorRecording(Class clazz, Object instance) {
		ControllerApi.startMonitorRecording();
	}

	public void startMonitorRecording2(Class clazz, Object instance, int minBlockTime, int minWaitTime) {
		ControllerApi.startMonitorRecording(minBlockTime, minWaitTime);
	}

	public void stopMonitorRecording(Class clazz, Object instance) {
		ControllerApi.stopMonitorRecording();
	}

	public void startAllocRecording(Class clazz, Object instance, boolean offline) {
		ControllerApi.startAllocRecording(offline);
	}

	public void startAllocRecording2(Class clazz, Object instance, boolean offline, Object options) {
		ControllerApi.startAllocRecording(offline, buildThreadOptions(options));
	}

	public void stopAllocRecording(Class clazz, Object instance) {
		ControllerApi.stopAllocRecording();
	}

	public void addBookmark(Class clazz, Object instance, String description) {
		ControllerApi.addBookmark(description);
	}

	public void addBookmark2(Class clazz, Object instance, String description, int relevance, boolean ofInterest) {
		ControllerApi.addBookmark(description, relevance, ofInterest);
	}

	public void triggerThreadDump(Class clazz, Object instance) {
		ControllerApi.triggerThreadDump();
	}

	public void triggerHeapDump(Class clazz, Object instance) {
		ControllerApi.triggerHeapDump();
	}

	public void triggerHeapDump2(Class clazz, Object instance, Object options) {
		// A null options object throws NullPointerException here. Each of the eight flags falls
		// back to the value a fresh HeapDumpOptions already holds, so a getter the caller's class
		// lacks keeps that default rather than false.
		Class<?> optionsClass = options.getClass();
		HeapDumpOptions controllerOptions = new HeapDumpOptions();
		controllerOptions.setFullGc(invokeBooleanGetter(options, optionsClass, "isFullGc", controllerOptions.isFullGc()));
		controllerOptions.setPrimitiveData(invokeBooleanGetter(options, optionsClass, "isPrimitiveData", controllerOptions.isPrimitiveData()));
		controllerOptions.setCalculateRetainedSizes(invokeBooleanGetter(options, optionsClass, "isCalculateRetainedSizes", controllerOptions.isCalculateRetainedSizes()));
		controllerOptions.setSelectRecorded(invokeBooleanGetter(options, optionsClass, "isSelectRecorded", controllerOptions.isSelectRecorded()));
		controllerOptions.setRetainSoftReferences(invokeBooleanGetter(options, optionsClass, "isRetainSoftReferences", controllerOptions.isRetainSoftReferences()));
		controllerOptions.setRetainWeakReferences(invokeBooleanGetter(options, optionsClass, "isRetainWeakReferences", controllerOptions.isRetainWeakReferences()));
		controllerOptions.setRetainPhantomReferences(invokeBooleanGetter(options, optionsClass, "isRetainPhantomReferences", controllerOptions.isRetainPhantomReferences()));
		controllerOptions.setRetainFinalizerReferences(invokeBooleanGetter(options, optionsClass, "isRetainFinalizerReferences", controllerOptions.isRetainFinalizerReferences()));
		ControllerApi.triggerHeapDump(controllerOptions);
	}

	public void markHeap(Class clazz, Object instance) {
		ControllerApi.markHeap();
	}

	public void saveSnapshot(Class clazz, Object instance, File fileName) {
		ControllerApi.saveSnapshot(fileName);
	}

	public void startThreadProfiling(Class clazz, Object instance) {
		ControllerApi.startThreadProfiling();
	}

	public void stopThreadProfiling(Class clazz, Object instance) {
		ControllerApi.stopThreadProfiling();
	}

	public void startVMTelemetryRecording(Class clazz, Object instance) {
		ControllerApi.startVMTelemetryRecording();
	}

	public void stopVMTelemetryRecording(Class clazz, Object instance) {
		ControllerApi.stopVMTelemetryRecording();
	}

	public void saveSnapshotOnExit(Class clazz, Object instance, File fileName) {
		ControllerApi.saveSnapshotOnExit(fileName);
	}

	/**
	 * IllegalArgumentException is unchecked, so this clause documents it without forcing callers
	 * to catch it.
	 */
	public void enableTriggerGroup(Class clazz, Object instance, boolean enable, String fileName) throws IllegalArgumentException {
		ControllerApi.enableTriggerGroup(enable, fileName);
	}

	public void enableTriggers(Class clazz, Object instance, boolean enable) {
		ControllerApi.enableTriggers(enable);
	}
	
	public void enterThreadState(Class clazz, Enum state) {
		// The value passed comes from toFlagBits, so it depends on the constant's ordinal, not its
		// name.
		ProfilerAgent.setAgentFlags(toFlagBits(state));
	}
	
	public void exitThreadState(Class clazz, Object instance) {
		// Ends the thread state entered through ProfilerAgent.enterThreadState.
		ProfilerAgent.initNative();
	}
	
	// Maps the enum ordinal to the agent's numeric state value
	public static int toFlagBits(Enum e) {
		// Worked values: ordinal 1 gives 2, 2 gives 3 and 3 gives 5. Ordinal 0 and every ordinal
		// above 3 give 1. Reordering the enum's constants changes the result, and a null enum
		// throws NullPointerException.
		switch (e.ordinal()) {
		case 1:
			return 0x2;
		case 2:
			return 0x3;
		case 3:
			return 0x5;
		default: 
			return 0x1;
		}			
	}

	@NotNull
	private static ThreadRecordingOptions buildThreadOptions(Object options) {
		Class<?> optionsClass = options.getClass();
		ThreadRecordingOptions controllerOptions = new ThreadRecordingOptions();
		controllerOptions.setThreadStart(invokeBooleanGetter(options, optionsClass, "isThreadStart", controllerOptions.isThreadStart()));
		controllerOptions.setExecutors(invokeBooleanGetter(options, optionsClass, "isExecutors", controllerOptions.isExecutors()));
		controllerOptions.setAwt(invokeBooleanGetter(options, optionsClass, "isAwt", controllerOptions.isAwt()));
		controllerOptions.setSwt(invokeBooleanGetter(options, optionsClass, "isSwt", controllerOptions.isSwt()));
		controllerOptions.setRmi(invokeBooleanGetter(options, optionsClass, "isRmi", controllerOptions.isRmi()));
		controllerOptions.setWebServices(invokeBooleanGetter(options, optionsClass, "isWebServices", controllerOptions.isWebServices()));
		controllerOptions.setRemoteEjb(invokeBooleanGetter(options, optionsClass, "isRemoteEjb", controllerOptions.isRemoteEjb()));
		return controllerOptions;
	}

	/**
	 * Looks up a public no-arg getter by name, so the caller's options class needs no compile-time
	 * link. Any failure prints one line to System.err and returns defaultValue. That covers a
	 * missing method, a getter that throws, a non-Boolean result (ClassCastException) or a null
	 * one (unboxing NullPointerException). Catching Throwable also swallows Errors.
	 */
	private static boolean invokeBooleanGetter(Object options, Class<?> optionsClass, String getterName, boolean defaultValue) {
		boolean res = defaultValue;

		try {
			Method method = optionsClass.getMethod(getterName);
			res = (Boolean) method.invoke(options);
		} catch (Throwable t) {
			System.err.println("JProfiler> In Controller API: " + t.toString());
		}

		return res;
	}
}
