/*
 * Instruments classes nested in the test with the agent's transformer, loads the result through a
 * separate class loader, and checks the recorded hook calls, the native-method wrapping and the
 * overloads that share a hook key. Each test gives its interceptions a callee path, a probe id and
 * an InterceptorProbe. It then generates the callee classes and calls instrumented(), which
 * publishes the interceptions to the singleton DefinitionManager before transforming the class
 * bytes. Because that manager is shared, each call replaces the interceptions of the call before
 * it.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrumentation.HookTarget;
import com.torrenex.agent.base.probe.InterceptorProbe;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.callee.CalleeClasses;
import com.torrenex.agent.definitions.DefinitionManager;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.Type;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The agent's class file transformer: a method that a probe's interception names with a hook key
 * calls the hook methods of the probe's generated callee class, which hand the values to the
 * probe's target; a native method is wrapped around its prefixed copy.
 */
public class ClassTransformerTest {
    /**
     * order is the hooked method; clock is never called, so no native implementation has to exist
     * for it.
     */
    public static class Shop {
        public String order(String item, int count) {
            return count + " " + item;
        }

        public static native long clock();
    }

    /** The probe target: keeps the hook calls it gets. */
    public static class Recorder implements Interceptor, HookTarget {
        /**
         * One entry per hook call: the phase, the key and the values array as text.
         */
        final List<String> calls = new ArrayList<>();

        /**
         * The assertions below show phase 0 on enter and phase 1 on exit.
         */
        public void hook(int phase, String key, boolean explicitArgs, Object[] values) {
            calls.add(phase + " " + key + " " + Arrays.toString(values));
        }

        /**
         * The Interceptor methods return null or do nothing; only the hook path is checked.
         */
        public Object getMetaData() {
            return null;
        }

        public InterceptionMethod[] getInterceptionMethods() {
            return null;
        }

        public void interceptionEnter(ProbeContext context, Object o, Class clazz, String className, String methodName, String signature, Object[] args) {
        }

        public void interceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Object returnValue) {
        }

        public void interceptionExceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable error) {
        }
    }

    @Test
    void hookKeysReachTheTargetThroughTheCalleeClassAndNativeMethodsAreWrapped() throws Exception {
        String owner = Type.getInternalName(Shop.class);
        Recorder recorder = new Recorder();
        // withArgs(0, 1) puts the two arguments at the end of the enter values, so the entry ends
        // with "book, 2".
        InterceptedClass order = new InterceptedClass(owner, "order", "(Ljava/lang/String;I)Ljava/lang/String;", 0)
                .hook("order").withArgs(0, 1);
        InterceptedClass clock = new InterceptedClass(owner, "clock", "()J", 0);
        // Both interceptions share callee path and probe id 990, so they reach the same Recorder.
        for (InterceptedClass c : List.of(order, clock)) {
            c.setTargetPath("com/torrenex/agent/callee/P990Callee");
            c.setProbeId(990);
            c.setInterceptor(new InterceptorProbe(recorder, 990));
        }
        // Only order has a hook key and gets a callee class; clock is only wrapped.
        CalleeClasses.define(List.of(order));
        Class<?> shop = instrumented(Shop.class, List.of(order, clock));

        Object instance = shop.getConstructor().newInstance();
        // The hooked method still returns its own result, count then item: "2 book".
        assertEquals("2 book", shop.getMethod("order", String.class, int.class).invoke(instance, "book", 2));
        assertEquals(2, recorder.calls.size(), recorder.calls.toString());
        // Enter values begin with the Class, printed as "class ...", then the class name as a
        // plain string, and then the chosen arguments.
        assertTrue(recorder.calls.get(0).startsWith("0 order [class " + Shop.class.getName() + ", " + Shop.class.getName()), recorder.calls.get(0));
        assertTrue(recorder.calls.get(0).endsWith(", book, 2]"), recorder.calls.get(0));
        // the exit hook gets the return value, the class and (no exit arguments chosen) all arguments
        assertTrue(recorder.calls.get(1).startsWith("1 order [2 book, class " + Shop.class.getName() + ", [Ljava.lang.Object;"),
                recorder.calls.get(1));

        // The native original now lives under the prefixed name, and the public clock is an
        // ordinary method wrapping it.
        Method prefixed = shop.getDeclaredMethod(ClassTransformer.NATIVE_METHOD_PREFIX + "clock");
        assertTrue(Modifier.isNative(prefixed.getModifiers()));
        assertFalse(Modifier.isNative(shop.getMethod("clock").getModifiers()));
    }

    /**
     * Two overloads under the one key "label"; the one-argument overload has no argument at index
     * 1 to replace.
     */
    public static class Labels {
        public String label(String item, String note) {
            return item + " " + note;
        }

        public String label(String item) {
            return item;
        }
    }

    @Test
    void anEnterHookReturnsTheArgumentItReplacesWhenAnotherMethodOfItsKeyReplacesNone() throws Exception {
        String owner = Type.getInternalName(Labels.class);
        // Both interceptions ask to replace argument 1, but only the two-argument method has one.
        List<InterceptedClass> labels = List.of(
                new InterceptedClass(owner, "label", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;", 0)
                        .hook("label").withArgs(0, 1).replaceArgument(1),
                new InterceptedClass(owner, "label", "(Ljava/lang/String;)Ljava/lang/String;", 0)
                        .hook("label").withArgs(0, 1).replaceArgument(1));
        for (InterceptedClass c : labels) {
            c.setTargetPath("com/torrenex/agent/callee/P991Callee");
            c.setProbeId(991);
            c.setInterceptor(new InterceptorProbe(new Recorder(), 991));
        }
        // Both go into one callee class, which must serve the two overloads through the same hook
        // key.
        CalleeClasses.define(labels);
        Class<?> type = instrumented(Labels.class, labels);

        Object instance = type.getConstructor().newInstance();
        // Recorder changes nothing, so the argument handed back is the one passed in and the
        // original results come out.
        assertEquals("book new", type.getMethod("label", String.class, String.class).invoke(instance, "book", "new"));
        assertEquals("book", type.getMethod("label", String.class).invoke(instance, "book"));
    }

    /** The class as the agent's transformer instruments it for the interceptions, loaded apart. */
    private Class<?> instrumented(Class<?> type, List<InterceptedClass> interceptions) throws Exception {
        String owner = Type.getInternalName(type);
        DefinitionManager definitions = DefinitionManager.getInstance();
        // This replaces the singleton's interceptions; the transformer below reads them from
        // there.
        definitions.setInterceptedClasses(interceptions);

        byte[] original;
        try (InputStream in = type.getResourceAsStream("/" + owner + ".class")) {
            original = in.readAllBytes();
        }
        // The test fails unless the transformer returns rewritten bytes for this class.
        byte[] bytes = new ClassTransformer(definitions, true).instrument(owner, original, true);
        assertNotNull(bytes);
        // Only the target class is defined from the rewritten bytes; all other names go to the
        // parent, so Recorder and the callee classes are the same types the test uses.
        // findLoadedClass prevents a second define of the same name, which the JVM would reject
        // with a LinkageError.
        ClassLoader loader = new ClassLoader(getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(type.getName())) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : defineClass(name, bytes, 0, bytes.length);
                }
                return super.loadClass(name, resolve);
            }
        };
        return loader.loadClass(type.getName());
    }
}
