/*
 * Keeps the id-keyed table of InterceptedClass registrations and routes calls from instrumented
 * methods to each registration's InterceptionHandler. updateRegistry assigns stable ids, swaps in
 * a new table, and pushes the active registrations to native code through applyToNative.
 * applyToNative passes reflective handles to fields and to getDefinedMethods and
 * isInterceptedClass. onInvoke, onMethodExit and onException look registrations up by that id and
 * do nothing while enabled is false.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.probe.InterceptionHandler;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.util.SetMapEncoder;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class InterceptorRegistry {

    private static native void a(boolean redefineClasses, InterceptedClass[] registrations, Field methodFieldB,
                                 Field methodFieldC, Field methodFieldA, Field classFieldV, Field classFieldW, Field classFieldD, Field classFieldB, Field classFieldA, Field classFieldU, Field classFieldX, Class<InterceptorRegistry> registryClass, Method definedMethodsGetter, Method interceptedCheck);

    private static native void a(Method addMethod, SetMapEncoder<Set<String>> encoder, ByteBuffer buffer, int capacity, Method callback);

    public static native void a(ClassLoader loader);

    /**
     * The direct buffer is sized by the encoder and passed with its capacity, together with
     * Set.add and the encoder's callback method. A missing method is printed and nothing is sent.
     */
    public static void publishInterceptedSets(Map<String, Set<String>> sets) {
        try {
            SetMapEncoder<Set<String>> encoder = new SetMapEncoder<>(sets);
            ByteBuffer bb = ByteBuffer.allocateDirect(encoder.encodedSize());
            Method m1 = Set.class.getMethod("add", Object.class);
            Method m2 = SetMapEncoder.callbackMethod();
            a(m1, encoder, bb, bb.capacity(), m2);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Missing registrations or handlers are skipped silently. Any throwable from the handler goes
     * to ProbeControl.handleThrowable instead of propagating into the instrumented method.
     * onMethodExit and onException follow the same pattern.
     */
    public static void onInvoke(int index, Class thiz, String className, String name, String signature, Object thisObject, Object[] args) {
        if (enabled) {
            InterceptedClass iec = registry.get(index);
            if (iec != null) {
                InterceptionHandler ruleSet = iec.getHandler();
                if (ruleSet != null) {
                    try {
                        ruleSet.enter(thisObject, thiz, className, name, signature, args);
                    } catch (Throwable e) {
                        ProbeControl.handleThrowable(e);
                    }
                }
            }
        }

    }

    public static void onMethodExit(Object thrown, int index, Class thiz, String className, String name, String signature) {
        if (enabled) {
            InterceptedClass iec = registry.get(index);
            if (iec != null) {
                InterceptionHandler ruleSet = iec.getHandler();
                if (ruleSet != null) {
                    try {
                        ruleSet.exit(thiz, className, name, signature, thrown);
                    } catch (Throwable e) {
                        ProbeControl.handleThrowable(e);
                    }
                }
            }
        }

    }

    public static void onException(Throwable thrown, int index, Class thiz, String className, String name, String signature) {
        if (enabled) {
            InterceptedClass iec = registry.get(index);
            if (iec != null) {
                InterceptionHandler ruleSet = iec.getHandler();
                if (ruleSet != null) {
                    try {
                        ruleSet.exceptionExit(thiz, className, name, signature, thrown);
                    } catch (Throwable e) {
                        ProbeControl.handleThrowable(e);
                    }
                }
            }
        }

    }

    public static Collection<InterceptedClass> getAllRegistrations() {
        return registry.values();
    }

    /**
     * Maps each registration to itself, so that a new registration equal to an old one can fetch
     * the old instance and reuse its id.
     */
    private static Map<InterceptedClass, InterceptedClass> copyRegistry() {
        Map<InterceptedClass, InterceptedClass> map = new HashMap<>();
        Iterator iterator = registry.values().iterator();

        while (iterator.hasNext()) {
            InterceptedClass registration = (InterceptedClass) iterator.next();
            map.put(registration, registration);
        }

        return map;
    }

    /**
     * Ids stay stable across updates: an equal old registration passes on its id, and each new one
     * takes nextId. Example: old A=1 and B=2 with nextId 3, updated to {B, C}: B keeps 2, C gets
     * 3, and A stays in the table under 1, so calls carrying id 1 still resolve.
     */
    public static void updateRegistry(Set<InterceptedClass> registrationCollection) {
        HashObjectMap<InterceptedClass> newRegistry = new HashObjectMap<>();
        Map<InterceptedClass, InterceptedClass> oldSet = copyRegistry();
        Iterator<InterceptedClass> iterator = registrationCollection.iterator();

        while (iterator.hasNext()) {
            InterceptedClass newRegistration = iterator.next();
            InterceptedClass oldRegistration = oldSet.get(newRegistration);
            if (oldRegistration == null) {
                newRegistration.setId(nextId++);
            } else {
                newRegistration.setId(oldRegistration.getId());
            }

            newRegistry.put(newRegistration.getId(), newRegistration);
        }

        // Taken before old registrations are merged back, so only the registrations in the new
        // collection are sent to native code.
        InterceptedClass[] newRegistrations = toArray(newRegistry);
        iterator = oldSet.keySet().iterator();

        while (iterator.hasNext()) {
            InterceptedClass oldRegistration = iterator.next();
            if (!registrationCollection.contains(oldRegistration)) {
                newRegistry.put(oldRegistration.getId(), oldRegistration);
            }
        }

        // Assigning the volatile field publishes the whole new table at once, so concurrent
        // lookups see either the old map or the new one.
        registry = newRegistry;
        applyToNative(newRegistrations, false);
        // Method sets are cleared only after applyToNative has been given the registrations,
        // because getDefinedMethods reads these sets and returns null once they are cleared.
        Iterator registration = registry.values().iterator();

        while (registration.hasNext()) {
            InterceptedClass registration1 = (InterceptedClass) registration.next();
            registration1.setMethods(null);
        }

    }

    /**
     * Returns false when the id is unknown or has no handler; otherwise the handler decides by
     * class name.
     */
    public static boolean isInterceptedClass(int classId, String className) {
        InterceptedClass iec = registry.get(classId);
        return iec != null && iec.getHandler() != null ? iec.getHandler().isIncluded(className) : false;
    }

    public static InterceptionMethod[] getDefinedMethods(InterceptedClass iec) {
        Set set = iec.getMethods();
        if (set != null) {
            return (InterceptionMethod[]) set.toArray(new InterceptionMethod[set.size()]);
        }

        return null;
    }

    /**
     * Any missing field or method is printed and the native call is skipped, so no registration is
     * applied.
     */
    public static void applyToNative(InterceptedClass[] regs, boolean redefineClasses) {
        try {
            a(redefineClasses, regs,
                    InterceptionMethod.class.getDeclaredField("b"),
                    InterceptionMethod.class.getDeclaredField("c"),
                    InterceptionMethod.class.getDeclaredField("a"),
                    InterceptedClass.class.getDeclaredField("v"),
                    InterceptedClass.class.getDeclaredField("w"),
                    InterceptedClass.class.getDeclaredField("D"),
                    InterceptedClass.class.getDeclaredField("B"),
                    InterceptedClass.class.getDeclaredField("A"),
                    InterceptedClass.class.getDeclaredField("u"),
                    InterceptedClass.class.getDeclaredField("x"),
                    InterceptorRegistry.class,
                    InterceptorRegistry.class.getMethod("getDefinedMethods", InterceptedClass.class),
                    InterceptorRegistry.class.getMethod("isInterceptedClass", Integer.TYPE, String.class));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

    }

    private static InterceptedClass[] toArray(HashObjectMap<InterceptedClass> hom) {
        InterceptedClass[] result = new InterceptedClass[hom.size()];
        Iterator i = hom.values().iterator();

        for (int count = 0; i.hasNext(); ++count) {
            InterceptedClass ic = (InterceptedClass) i.next();
            result[count] = ic;
        }

        return result;
    }

    /**
     * Replaced as a whole by updateRegistry rather than edited in place.
     */
    private static volatile IntKeyedRegistry<InterceptedClass> registry = new HashObjectMap<>();

    private static volatile boolean enabled = false;
    /**
     * Starts at 1 and only grows, so 0 is never assigned and no id is handed to a second
     * registration.
     */
    private static int nextId = 1;
}
