/*
 * Static entry points whose bodies are all empty, so an application can call them unconditionally
 * and each returns at once with its arguments ignored.
 */
package com.torrenex.agent.base.api.controller;

import java.io.File;

/**
 * The Controller API that a monitored application calls. Without the agent every method does
 * nothing; with the agent, ControllerInterceptor hands each call to the agent (ControllerApi).
 */
public class Controller {
    /**
     * The only constructor is private, so the class serves purely as a holder of static calls.
     */
    private Controller() {
    }

    public static void startCPURecording(boolean reset) {
    }

    public static void stopCPURecording() {
    }

    public static void startProbeRecording(String probeId, boolean events) {
    }

    public static void stopProbeRecording(String probeId) {
    }

    public static void startComplexityRecording() {
    }

    public static void stopComplexityRecording() {
    }

    public static void startCallTracer(int minMillis, boolean externalCalls, boolean reset) {
    }

    public static void stopCallTracer() {
    }

    public static void startMethodStatsRecording() {
    }

    public static void stopMethodStatsRecording() {
    }

    public static void startMonitorRecording() {
    }

    /**
     * Overload of the no-argument form; here both thresholds are ignored, so any values, even
     * negative, are accepted.
     */
    public static void startMonitorRecording(int minBlockTime, int minWaitTime) {
    }

    public static void stopMonitorRecording() {
    }

    public static void startAllocRecording(boolean reset) {
    }

    public static void stopAllocRecording() {
    }

    public static void addBookmark(String description) {
    }

    public static void addBookmark(String description, int color, boolean dashed) {
    }

    public static void triggerThreadDump() {
    }

    public static void triggerHeapDump() {
    }

    public static void markHeap() {
    }

    /**
     * With no agent the file is never touched, so a null or unwritable path raises no error here.
     */
    public static void saveSnapshot(File file) {
    }

    public static void startThreadProfiling() {
    }

    public static void stopThreadProfiling() {
    }

    public static void startVMTelemetryRecording() {
    }

    public static void stopVMTelemetryRecording() {
    }

    /**
     * Same as saveSnapshot: the file argument is unused in this body, so null passes silently.
     */
    public static void saveSnapshotOnExit(File file) {
    }

    public static void enableTriggerGroup(boolean enable, String groupId) {
    }

    public static void enableTriggers(boolean enable) {
    }
}
