/*
 * Checks that the log level monitor sorts java.util.logging records and level names from other
 * libraries into warning and error counts on the agent's log recorder. It feeds six calls and
 * reads the counts once.
 */
package com.torrenex.agent.recorders;

import com.torrenex.agent.Agent;
import com.torrenex.agent.recording.LogRecorder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Log calls of java.util.logging and of the other logging libraries (their level objects) are
 * counted as warnings and errors.
 */
public class LogLevelMonitorTest {
    @BeforeAll
    static void startAgent() {
        com.torrenex.agent.recording.TestAgent.get();
    }

    @Test
    public void warningsAndErrorsAreCounted() {
        LogRecorder log = Agent.getInstance().getLogRecorder();
        // Drains counts left by earlier tests, so the assert sees only this test's calls.
        log.takeCounts();
        LogLevelMonitor monitor = new LogLevelMonitor();
        monitor.recordJavaLog(null, null, new LogRecord(Level.WARNING, "w"));
        monitor.recordJavaLog(null, null, new LogRecord(Level.SEVERE, "e"));
        monitor.recordJavaLog(null, null, new LogRecord(Level.INFO, "i"));
        monitor.recordOtherLog(null, null, "ERROR");
        monitor.recordOtherLog(null, null, "FATAL");
        monitor.recordOtherLog(null, null, "DEBUG");
        // Warnings: WARNING, 1. Errors: SEVERE, ERROR and FATAL, 3. INFO and DEBUG count as
        // neither.
        assertArrayEquals(new long[] {1, 3}, log.takeCounts());
    }
}
