/*
 * A single process-wide map from class name to a weakly held class, so registering does not keep a
 * class reachable; find returns null when the name was never registered or the class was
 * collected.
 */
package com.torrenex.agent.base.probe.classes;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Classes the native part reported as loaded, by name, with their class loader.
 */
public class ClassRegistry {
    private static final ClassRegistry INSTANCE = new ClassRegistry();

    private final Map<String, WeakReference<Class<?>>> classes = new ConcurrentHashMap<>();

    public static ClassRegistry getInstance() {
        return INSTANCE;
    }

    public void register(Class<?> clazz, ClassLoader loader) {
        if (clazz != null) {
            // The map is keyed by name only, so a same-named class from another loader replaces
            // the earlier entry.
            classes.put(clazz.getName(), new WeakReference<Class<?>>(clazz));
        }
    }

    public Class<?> find(String name) {
        WeakReference<Class<?>> ref = classes.get(name);
        return ref == null ? null : ref.get();
    }
}
