package com.torrenex.agent.base.util;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Publishes string counters through the JVM's performance data (jvmstat), so that tools reading
 * it see them. Variability 1 is constant, 3 variable; unit 5 is string. Where the JDK-internal
 * Perf class is not reachable, the value goes into a plain buffer.
 */
public class PropertyPublisher {

    public static Object publish(String name, int variability, int units, String value) {
        return publish(name, variability, units, value, value.length() + 1);
    }

    public static Object publish(String name, int variability, int units, String value, int maxLength) {
        try {
            Class<?> perfClass = Class.forName("jdk.internal.perf.Perf");
            Object perf = perfClass.getMethod("getPerf").invoke(null);
            Method create = perfClass.getMethod("createString", String.class, int.class, int.class, String.class, int.class);
            return create.invoke(perf, name, variability, units, value, maxLength);
        } catch (Throwable t) {
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(maxLength, value.getBytes(StandardCharsets.UTF_8).length + 1));
            buffer.put(value.getBytes(StandardCharsets.UTF_8));
            buffer.put((byte) 0);
            return buffer;
        }
    }
}
