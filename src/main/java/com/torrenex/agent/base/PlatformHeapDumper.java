/*
 * Prefers the standard platform MXBean route for heap dumps and falls back to the inherited
 * internal-class route when that bean cannot be found. isSupported probes once and caches the bean
 * interface and the getPlatformMXBean method, and dumpHeap relies on that cached state. Both
 * methods are synchronized, so the probe and its use see consistent fields.
 */
package com.torrenex.agent.base;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.util.Collection;

public class PlatformHeapDumper extends HotSpotDumper {

    private Class<?> diagnosticBeanClass;
    private Method platformBeanGetter;
    private boolean initialized;

    public PlatformHeapDumper() {
    }

    @Override
    public synchronized boolean isSupported() {
        // Only the first call probes, and a match is any management interface whose name ends with
        // HotSpotDiagnosticMXBean. Later calls reuse the cached result and consult the superclass
        // when no bean was found.
        if (!this.initialized) {
            this.initialized = true;

            try {
                platformBeanGetter = ManagementFactory.class.getMethod("getPlatformMXBean", Class.class);
                Collection<Class<?>> managementInterfaces = (Collection) ManagementFactory.class.getMethod("getPlatformManagementInterfaces").invoke(null);

                for (Class<?> i : managementInterfaces) {
                    if (i.getName().endsWith("HotSpotDiagnosticMXBean")) {
                        this.diagnosticBeanClass = i;
                        return true;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return this.diagnosticBeanClass != null && platformBeanGetter != null ? true : super.isSupported();
    }

    @Override
    public synchronized void dumpHeap(String targetFileName, boolean dumpOnlyLive) throws Exception {
        if (!this.isSupported()) {
            throw new UnsupportedOperationException("no diagnostic bean found");
        } else if (this.diagnosticBeanClass != null && platformBeanGetter != null) {
            Object diagnosticBean = platformBeanGetter.invoke(null, diagnosticBeanClass);
            Method m = this.diagnosticBeanClass.getMethod("dumpHeap", String.class, Boolean.TYPE);
            m.invoke(diagnosticBean, targetFileName, dumpOnlyLive);
        } else {
            super.dumpHeap(targetFileName, dumpOnlyLive);
        }
    }
}
