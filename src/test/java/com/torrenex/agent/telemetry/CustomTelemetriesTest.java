/*
 * Registers the @Metric methods of a small program and round-trips their values through the
 * telemetry stream. Only methods without parameters are counted by register, and a method whose
 * value is not a number is left out when the values are written and read back. The single value
 * that comes back keeps its name, its value times 100 and its format.
 */
package com.torrenex.agent.telemetry;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.annotation.Metric;
import com.torrenex.annotation.TelemetryFormat;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The @Metric methods of a program are read on each telemetry read, their values scaled by 100.
 */
public class CustomTelemetriesTest {
    public static class Program {
        static double queueLength = 12.5;

        @Metric(value = "Queue", line = "Length", format = @TelemetryFormat(value = TelemetryFormat.Unit.BYTES, stacked = true))
        static double queueLength() {
            return queueLength;
        }

        @Metric("Broken")
        static Object broken() {
            return "not a number";
        }

        @Metric("Needs argument")
        static int notTelemetry(int x) {
            return x;
        }
    }

    @Test
    public void metricValuesAreWrittenAndRead() throws Exception {
        CustomTelemetries telemetries = new CustomTelemetries();
        // Two methods are registered, queueLength and broken. notTelemetry is skipped because it
        // needs an argument.
        assertEquals(2, telemetries.register(Program.class));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ConfigContext context = new ConfigContext(ProtocolConstants.CURRENT_VERSION);
        telemetries.write(context, new DataOutputStream(bytes));
        List<AdditionalData> read = CustomTelemetries.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), context);
        assertEquals(1, read.size(), "the method without a number is left out");
        AdditionalData d = read.get(0);
        // The name joins the annotation's value and line with a slash.
        assertEquals("Queue/Length", d.getName());
        // 12.5 times 100 gives 1250.
        assertEquals(1250, d.getValue());
        assertEquals(10, d.getType());
        assertEquals(TelemetryFormat.Unit.BYTES, d.getFormat().value());
        assertTrue(d.getFormat().stacked());
    }
}
