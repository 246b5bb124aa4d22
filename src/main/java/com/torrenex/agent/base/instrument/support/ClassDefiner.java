package com.torrenex.agent.base.instrument.support;

import java.lang.invoke.MethodHandles;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Defines generated classes in a given class loader. A class of the same package in that loader
 * (one defined here before, or the caller when it is in the same package and loader) serves as the lookup class of
 * MethodHandles.Lookup.defineClass; the first class of another package goes through
 * ClassLoader.defineClass, which needs java.lang opened to the agent.
 */
public class ClassDefiner {
    private static final Map<ClassLoader, Map<String, WeakReference<Class<?>>>> hosts =
            new WeakHashMap<ClassLoader, Map<String, WeakReference<Class<?>>>>();

    public static Class defineClass(String name, byte[] bytes, ClassLoader loader) {
        String packageName = name.substring(0, Math.max(0, name.lastIndexOf('.')));
        Class<?> host = findHost(packageName, loader,
                StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
        Class<?> defined;
        try {
            if (host != null) {
                defined = MethodHandles.privateLookupIn(host, MethodHandles.lookup()).defineClass(bytes);
            } else {
                Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class);
                define.setAccessible(true);
                defined = (Class<?>) define.invoke(loader, name, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            throw new IllegalStateException("could not define " + name, e);
        }
        synchronized (hosts) {
            Map<String, WeakReference<Class<?>>> packages = hosts.get(loader);
            if (packages == null) {
                hosts.put(loader, packages = new HashMap<String, WeakReference<Class<?>>>());
            }
            packages.put(packageName, new WeakReference<Class<?>>(defined));
        }
        return defined;
    }

    private static Class<?> findHost(String packageName, ClassLoader loader, Class<?> caller) {
        if (caller.getClassLoader() == loader && packageName.equals(caller.getPackage().getName())) {
            return caller;
        }
        synchronized (hosts) {
            Map<String, WeakReference<Class<?>>> packages = hosts.get(loader);
            WeakReference<Class<?>> ref = packages == null ? null : packages.get(packageName);
            return ref == null ? null : ref.get();
        }
    }
}
