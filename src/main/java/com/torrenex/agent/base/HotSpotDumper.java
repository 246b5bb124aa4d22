/*
 * Heap-dump and JVM-argument support that reaches internal HotSpot classes by reflection, so
 * nothing is linked at compile time. isSupported and dumpHeap both depend on loadDiagnosticClass.
 * dumpHeap creates an instance of that class through its no-argument constructor and invokes its
 * dumpHeap(String, boolean) method.
 */
package com.torrenex.agent.base;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

public class HotSpotDumper extends DiagnosticSupport {

    public HotSpotDumper() {
    }

    /**
     * Keeps only the tokens of the agent's sun.jvm.args property that start with either of the two
     * GC flags. Any failure, including a missing internal class, is swallowed and returns the list
     * built so far.
     */
    @Override
    public List<String> getJvmArgs() {
        List<String> result = new ArrayList<>();

        try {
            Properties p = (Properties) Class.forName("sun.misc.VMSupport").getMethod("getAgentProperties").invoke(null);
            String jvmArguments = p.getProperty("sun.jvm.args");
            if (jvmArguments != null && jvmArguments.trim().length() > 0) {
                StringTokenizer tok = new StringTokenizer(jvmArguments, " ");

                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    if (token.startsWith("-XX:+UseParNewGC") || token.startsWith("-XX:+UseConcMarkSweepGC")) {
                        result.add(token);
                    }
                }
            }
        } catch (Throwable e) {
        }

        return result;
    }

    @Override
    public boolean isSupported() {
        try {
            loadDiagnosticClass();
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void dumpHeap(String targetFileName, boolean dumpOnlyLive) throws Exception {
        Class hotSpotDiagnosticClass = loadDiagnosticClass();
        Method m = hotSpotDiagnosticClass.getMethod("dumpHeap", String.class, Boolean.TYPE);
        Object o = hotSpotDiagnosticClass.getConstructor().newInstance();
        m.invoke(o, targetFileName, dumpOnlyLive);
    }

    private static Class<?> loadDiagnosticClass() throws ClassNotFoundException {
        // Called only for its side effect of initializing the platform management factory before
        // the internal class is loaded.
        ManagementFactory.getRuntimeMXBean();
        return Class.forName("sun.management.HotSpotDiagnostic");
    }
}
