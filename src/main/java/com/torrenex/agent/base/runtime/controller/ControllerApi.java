/*
 * Forwards each Controller API call into the agent: most go to ProfilerController, trigger groups
 * go to TriggerManager, and the thread dump goes to ProfilerAgent. The methods keep no state of
 * their own, so pairing starts with stops is left to the caller and the target classes. Overloads
 * that take options, thresholds or styles pass them on in the same call instead of setting them
 * separately.
 */
package com.torrenex.agent.base.runtime.controller;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.api.options.ThreadRecordingOptions;
import com.torrenex.agent.base.config.options.HeapDumpOptions;
import com.torrenex.agent.base.config.options.ProbeObjectType;
import com.torrenex.agent.base.config.options.ProbeValueType;
import com.torrenex.agent.base.trigger.TriggerManager;

import java.io.File;

/**
 * The Controller API of the monitored application, carried out through ProfilerController.
 */
public class ControllerApi {

    public static void startCPURecording(boolean reset) {
        ProfilerController.setRecording(true);
    }

    /**
     * The options travel together with the switch in a single call rather than through
     * setRecording.
     */
    public static void startCPURecording(boolean reset, ThreadRecordingOptions options) {
        ProfilerController.setRecordingConfig(true, options);
    }

    public static void stopCPURecording() {
        ProfilerController.setRecording(false);
    }

    public static void startAllocRecording(boolean reset) {
        ProfilerController.setAllocationRecording(true);
    }

    public static void startAllocRecording(boolean reset, ThreadRecordingOptions options) {
        ProfilerController.setCpuConfig(true, options);
    }

    public static void stopAllocRecording() {
        ProfilerController.setAllocationRecording(false);
    }

    public static void startProbeRecording(String probeId, boolean events) {
        ProfilerController.startTracking(probeId, events);
    }

    /**
     * Both flags are read from options at call time and handed over as booleans; a null options
     * throws NullPointerException.
     */
    public static void startProbeRecording(String probeId, ProbeRecordingOptions options) {
        ProfilerController.startTracking(probeId, options.isEvents(), options.isConnectionLeaks());
    }

    public static void stopProbeRecording(String probeId) {
        ProfilerController.stopTracking(probeId);
    }

    public static void startProbeTracking(String probeId, String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        // The descriptions array and both types are handed over as given, with no check or copy
        // here.
        ProfilerController.startMethodTracking(probeId, descriptions, objectType, valueType);
    }

    public static void stopProbeTracking(String probeId, String[] descriptions, ProbeObjectType objectType, ProbeValueType valueType) {
        ProfilerController.stopMethodTracking(probeId, descriptions, objectType, valueType);
    }

    public static void startComplexityRecording() {
        ProfilerController.setCollectionEnabled(true);
    }

    public static void stopComplexityRecording() {
        ProfilerController.setCollectionEnabled(false);
    }

    public static void startCallTracer(int minMillis, boolean externalCalls, boolean reset) {
        // configure runs before startCpuSampling, so the start happens with minMillis,
        // externalCalls and reset already passed on.
        ProfilerController.configure(minMillis, externalCalls, reset);
        ProfilerController.startCpuSampling();
    }

    public static void stopCallTracer() {
        ProfilerController.stopCpuSampling();
    }

    public static void startMethodStatsRecording() {
        ProfilerController.startProbes();
    }

    public static void stopMethodStatsRecording() {
        ProfilerController.stopProbes();
    }

    public static void startMonitorRecording() {
        ProfilerController.startIntrospection();
    }

    public static void startMonitorRecording(int minBlockTime, int minWaitTime) {
        // The thresholds are passed before introspection starts; the overload without them starts
        // it without touching the interval.
        ProfilerController.setSamplingInterval(minBlockTime, minWaitTime);
        ProfilerController.startIntrospection();
    }

    public static void stopMonitorRecording() {
        ProfilerController.setDefaultSampling();
    }

    public static void startThreadProfiling() {
        ProfilerController.startMonitorTracking();
    }

    public static void stopThreadProfiling() {
        ProfilerController.stopSession();
    }

    public static void startVMTelemetryRecording() {
        ProfilerController.startMemoryTracking();
    }

    public static void stopVMTelemetryRecording() {
        ProfilerController.stopMemoryTracking();
    }

    public static void addBookmark(String description) {
        ProfilerController.addMarker(description);
    }

    public static void addBookmark(String description, int color, boolean dashed) {
        ProfilerController.addStyledMarker(description, color, dashed);
    }

    public static void triggerThreadDump() {
        // as the trigger's thread dump action (ThreadDumpAction)
        com.torrenex.agent.base.ProfilerAgent.initNative();
    }

    public static void triggerHeapDump() {
        // Without options, each call creates a fresh default HeapDumpOptions.
        ProfilerController.runCommand(new HeapDumpOptions());
    }

    public static void triggerHeapDump(HeapDumpOptions options) {
        ProfilerController.runCommand(options);
    }

    public static void markHeap() {
        ProfilerController.stopOfflineSession();
    }

    public static void saveSnapshot(File file) {
        ProfilerController.saveSnapshot(file);
    }

    public static void saveSnapshotOnExit(File file) {
        ProfilerController.setSnapshotFile(file);
    }

    public static void enableTriggerGroup(boolean enable, String groupId) {
        // Trigger groups are switched by group id in TriggerManager, while enableTriggers below
        // goes through ProfilerController.
        TriggerManager.setTriggerEnabled(enable, groupId);
    }

    public static void enableTriggers(boolean enable) {
        ProfilerController.setMachineFlag(enable);
    }
}
