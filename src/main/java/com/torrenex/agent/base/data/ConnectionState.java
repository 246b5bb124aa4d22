/*
 * Holds three process-wide volatile flags, recording, enabled and paused, each read and written
 * directly with no checks between them.
 */
package com.torrenex.agent.base.data;

/**
 * Whether the controller is connected and recording.
 */
public class ConnectionState {
    private static volatile boolean recording;
    /**
     * Enabled starts true, while recording and paused start false.
     */
    private static volatile boolean enabled = true;
    private static volatile boolean paused;

    public static boolean isRecording() {
        return recording;
    }

    public static void setRecording(boolean value) {
        recording = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isPaused() {
        return paused;
    }

    public static void setPaused(boolean value) {
        paused = value;
    }
}
