/*
 * Drives ProfilerController's static calls against the loaded native library and reads the results
 * back through ProfilerAgent: the recording switch going on and off, attach mode after the first
 * snapshot file is set, and a non-empty saved snapshot. Standard error is captured for the whole
 * run, because a missing native library would show up there as text.
 */
package com.torrenex.agent.base;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.*;

class ProfilerControllerTest {

    @BeforeAll
    static void loadNative() {
        // Every test in the class needs the native side, and start() reports whether it could be
        // loaded.
        assertTrue(NativeBootstrap.start());
    }

    @Test
    void controllerCallsReachTheNativeLibrary(@org.junit.jupiter.api.io.TempDir java.io.File dir) {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush makes each message reach the buffer before the check after the try block reads
        // it.
        System.setErr(new PrintStream(captured, true));
        try {
            ProfilerController.setRecording(true);
            assertTrue(ProfilerAgent.a(), "the native side keeps the recording switch");
            ProfilerController.addStyledMarker("checkout", 0xff0000, true);
            ProfilerController.setRecording(false);
            assertFalse(ProfilerAgent.a());
            ProfilerController.setSnapshotFile(new java.io.File("unused.jps"));
            assertTrue(ProfilerAgent.d(), "the first snapshot file enables attach mode");
            java.io.File snapshot = new java.io.File(dir, "test.jps");
            ProfilerController.saveSnapshot(snapshot);
            assertTrue(snapshot.length() > 0, "the probe data is written to the snapshot file");
        } finally {
            // Restoring the original stream in finally keeps later tests printing to the real
            // console even when an assertion fails.
            System.setErr(err);
        }
        // The captured text doubles as the failure message, so any native loading error is shown
        // in full.
        assertFalse(captured.toString().contains("Native library not found"), captured.toString());
    }
}
