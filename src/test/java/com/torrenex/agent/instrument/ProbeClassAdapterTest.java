/*
 * Rewrites Target with recording hooks, loads it through a separate loader and checks the order of
 * events for a normal return, a thrown exception and a wrapped native method. Each hook emits a
 * static call to record(), which appends to the shared events list. Each case clears that list
 * before its call, so it sees only its own events.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Hooks injected by CachingMethodInstrumentation/ProbeClassAdapter run around normal returns,
 * exceptions and wrapped native methods, and the rewritten class passes the verifier.
 */
public class ProbeClassAdapterTest {
    /**
     * Every injected hook in every case appends here, so it is cleared before each call being
     * checked.
     */
    static final List<String> events = new ArrayList<>();

    public static void record(String event) {
        events.add(event);
    }

    public static class Target {
        /**
         * Takes an int and a long, and the long occupies two local slots.
         */
        public int add(int a, long b) {
            return (int) (a + b);
        }

        public static String fail(String s) {
            throw new IllegalStateException(s);
        }

        /**
         * No native library is bound, so invoking it ends in UnsatisfiedLinkError.
         */
        public static native int nativeCall(int x);
    }

    /** Emits a call to record("phase:name") for each hook. */
    static class RecordingHooks extends ProbeClassAdapter.ProbeHooks {
        private final String name;

        RecordingHooks(String name) {
            this.name = name;
        }

        /**
         * Pushes the "phase:name" constant and invokes record statically; 184 is the JVM
         * invokestatic opcode.
         */
        private void emit(GeneratorAdapter ce, String phase) {
            ce.visitLdcInsn(phase + ":" + name);
            ce.visitMethodInsn(184, Type.getInternalName(ProbeClassAdapterTest.class), "record", "(Ljava/lang/String;)V", false);
        }

        @Override
        protected void onEnter(GeneratorAdapter ce) {
            emit(ce, "enter");
        }

        @Override
        protected void onExit(GeneratorAdapter ce, int opcode) {
            emit(ce, "exit");
        }

        @Override
        protected void onException(GeneratorAdapter ce) {
            emit(ce, "exception");
        }

        /**
         * Both flags return true, and the test expects enter and exception events.
         */
        @Override
        protected boolean hasEnterHooks() {
            return true;
        }

        @Override
        protected boolean hasExceptionHooks() {
            return true;
        }
    }

    private static Class<?> instrument() throws Exception {
        String owner = Type.getInternalName(Target.class);
        CachingMethodInstrumentation caches = new CachingMethodInstrumentation();
        // add and nativeCall are registered without a descriptor and fail with its full
        // descriptor; all three are expected to be instrumented.
        caches.register(new InterceptionMethod(null, null).set(owner, "add", null), new RecordingHooks("add"));
        caches.register(new InterceptionMethod(null, null).set(owner, "fail", "(Ljava/lang/String;)Ljava/lang/String;"), new RecordingHooks("fail"));
        caches.register(new InterceptionMethod(null, null).set(owner, "nativeCall", null), new RecordingHooks("nativeCall"));
        // Registering under the owner's internal name makes that name known to the cache.
        assertTrue(caches.isKnownName(owner));

        byte[] original;
        try (InputStream in = Target.class.getResourceAsStream("/" + owner + ".class")) {
            original = in.readAllBytes();
        }
        // COMPUTE_MAXS recomputes stack and local sizes after the inserted calls; EXPAND_FRAMES
        // hands the visitor uncompressed frames, which ASM's local-variable-remapping adapters
        // such as GeneratorAdapter require.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        new ClassReader(original).accept(new CachingMethodInstrumentation(writer, true, caches), ClassReader.EXPAND_FRAMES);
        byte[] bytes = writer.toByteArray();
        // a loader of its own: classes of non-boot loaders are fully verified when defined
        ClassLoader loader = new ClassLoader(ProbeClassAdapterTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (name.equals(Target.class.getName())) {
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : defineClass(name, bytes, 0, bytes.length);
                }
                return super.loadClass(name, resolve);
            }
        };
        return loader.loadClass(Target.class.getName());
    }

    @Test
    void hooksRunAroundReturnsAndExceptionsAndNativeMethodsAreWrapped() throws Exception {
        Class<?> c = instrument();
        events.clear();
        Object target = c.getConstructor().newInstance();
        // 2 + 3L gives 5, bracketed by one enter and one exit event.
        assertEquals(5, c.getMethod("add", int.class, long.class).invoke(target, 2, 3L));
        assertEquals(List.of("enter:add", "exit:add"), events);

        events.clear();
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> c.getMethod("fail", String.class).invoke(null, "boom"));
        assertEquals("boom", e.getCause().getMessage());
        // The exception hook runs instead of the exit hook, and the original exception still
        // propagates with its message.
        assertEquals(List.of("enter:fail", "exception:fail"), events);

        // the native method moved to a prefixed name, the original name is a wrapper around it
        Method prefixed = c.getDeclaredMethod("__ejt_nmp_nativeCall", int.class);
        assertTrue(java.lang.reflect.Modifier.isNative(prefixed.getModifiers()));
        assertFalse(java.lang.reflect.Modifier.isNative(c.getMethod("nativeCall", int.class).getModifiers()));
        events.clear();
        // The wrapper calls the prefixed native method, which has no implementation, so the error
        // surfaces through the wrapper.
        e = assertThrows(InvocationTargetException.class, () -> c.getMethod("nativeCall", int.class).invoke(null, 1));
        assertInstanceOf(UnsatisfiedLinkError.class, e.getCause());
        // The wrapper records enter and then exception, as for an ordinary method that throws.
        assertEquals(List.of("enter:nativeCall", "exception:nativeCall"), events);
    }
}
