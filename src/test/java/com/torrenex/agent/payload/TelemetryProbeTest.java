/*
 * Checks that the telemetry probe counts frame exits and averages their durations in long
 * arithmetic, then resets on each read. A reader gets a count entry and an average entry, which
 * are cached for depth 0. The probe is fed three exits and read twice.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.control.stack.StackFrame;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.snapshot.SampleEntry;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Telemetry of frame exits: counts and average durations since the last read.
 */
public class TelemetryProbeTest {
    @Test
    public void averageOfLongDurations() {
        ProbeReader reader = new ProbeReader("test");
        SampleEntry count = new SampleEntry("calls", SampleEntry.KIND_COUNT, 0, 0, "c", null, false);
        SampleEntry average = new SampleEntry("average", SampleEntry.KIND_AVERAGE, 1, 0, "a", null, false);
        List<SampleEntry> atDepth = Arrays.asList(count, average);
        reader.getSampleEntries().addAll(atDepth);
        // The same two entries are cached under depth 0, the depth passed with each frame exit
        // below.
        reader.getCachedEntries().put(0, atDepth);
        Target target = () -> reader;
        TelemetryProbe probe = new TelemetryProbe(target, reader, 0, null);
        probe.setPayloadEnabled(true);
        // 3 s in ns is more than an int holds
        probe.onFrameExit(new StackFrame(10, 0, 3_000_000_000L), 0);
        probe.onFrameExit(new StackFrame(10, 0, 5_000_000_000L), 0);
        // This exit differs from the others in its first frame value and is left out, as the count
        // of 2 shows.
        probe.onFrameExit(new StackFrame(9, 0, 1L), 0);
        long[] values = new long[2];
        probe.fillTelemetry(values, null);
        assertEquals(2, values[0]);
        // (3_000_000_000 + 5_000_000_000) / 2 = 4_000_000_000, which only long arithmetic holds.
        assertEquals(4_000_000_000L, values[1]);
        probe.fillTelemetry(values, null);
        assertEquals(0, values[0]);
        // With no exits since the last read the count is 0 and the average slot holds
        // Long.MIN_VALUE instead of a number.
        assertEquals(Long.MIN_VALUE, values[1]);
    }
}
