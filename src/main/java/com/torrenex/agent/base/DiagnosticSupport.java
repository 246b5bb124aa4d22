package com.torrenex.agent.base;

import com.torrenex.agent.base.util.lib.common.base.ValueLoader;

import java.lang.reflect.AccessibleObject;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Platform services of the oldest supported Java version; the subclasses for newer versions
 * (chosen by PlatformSelector) override what their version can do better.
 */
public class DiagnosticSupport {

    public List<String> getJvmArgs() {
        return Collections.emptyList();
    }

    /**
     * The JVM arguments that make the profiling interface unsafe.
     */
    public List getVmWarnings() {
        return getJvmArgs();
    }

    public boolean isSupported() {
        return false;
    }

    public boolean isHeapDumpSupported() {
        return isSupported();
    }

    public void dumpHeap(String targetFileName, boolean dumpOnlyLive) throws Exception {
        throw new UnsupportedOperationException("Heap dumps are not supported on this JVM");
    }

    /**
     * A map whose get computes and stores missing values.
     */
    public <K, V> ConcurrentMap<K, V> newComputingMap(final ValueLoader<? super K, ? extends V> loader) {
        return new ConcurrentHashMap<K, V>() {
            @Override
            @SuppressWarnings("unchecked")
            public V get(Object key) {
                V v = super.get(key);
                if (v == null) {
                    V computed = loader.load((K) key);
                    if (computed != null) {
                        V old = putIfAbsent((K) key, computed);
                        v = old != null ? old : computed;
                    }
                }
                return v;
            }
        };
    }

    public void makeAccessible(AccessibleObject m, boolean probeIt) {
        setAccessible(m, true);
    }

    public void setAccessible(AccessibleObject m, boolean flag) {
        m.setAccessible(flag);
    }

    public void registerPackage(Class c, String name) {
    }
}
