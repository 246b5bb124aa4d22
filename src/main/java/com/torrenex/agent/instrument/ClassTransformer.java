/*
 * Decides, for each class the VM loads or redefines, whether to rewrite it. It skips the agent's
 * own classes, calls made again on the same thread during a transform, and classes whose loader
 * cannot reach the callee classes. First, trigger calls are added to the methods that the trigger
 * configuration names. Then a skim of the class through the definition scan collects probes per
 * method key. Only classes with at least one hooked method are written again, through
 * CachingMethodInstrumentation, which applies the adapters registered in the shared cache.
 * Returning null tells the VM to keep the class bytes unchanged.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.definitions.DefinitionManager;
import com.torrenex.agent.definitions.probes.ProbeDefinition;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

import java.lang.instrument.ClassFileTransformer;
import java.security.ProtectionDomain;
import com.torrenex.agent.callee.TorrenexProbeCallee;

import java.util.ArrayList;
import java.util.Collections;
import java.util.WeakHashMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Instruments the classes the VM loads: a scan (MethodInstrumentation) finds the probes that apply
 * to each method; the methods with probes get their hooks (ProbeMethodAdapter) injected by
 * CachingMethodInstrumentation. Classes without probes are left alone.
 */
public class ClassTransformer implements ClassFileTransformer {
    public static final String NATIVE_METHOD_PREFIX = "__ejt_nmp_";

    private final DefinitionManager definitions;
    private final boolean wrapNativeMethods;
    /**
     * Shared across transforms: each hooked method registers its adapter here before the writing
     * pass runs.
     */
    private final CachingMethodInstrumentation caches = new CachingMethodInstrumentation();
    /**
     * Marks a transform in progress on this thread, so classes loaded by the agent's own work
     * during it are passed over instead of being transformed recursively.
     */
    private final ThreadLocal<Boolean> active = new ThreadLocal<>();

    public ClassTransformer(DefinitionManager definitions, boolean wrapNativeMethods) {
        this.definitions = definitions;
        this.wrapNativeMethods = wrapNativeMethods;
    }

    /**
     * && binds before ||, so the two exceptions apply only within the agent package, while the
     * annotation and ASM packages always count as own. For example,
     * com/torrenex/agent/base/api/controller/X may be hooked, but com/torrenex/annotation/X is
     * never hooked.
     */
    private static boolean isOwnClass(String className) {
        // the Controller API classes that the application calls are hooked (ControllerInterceptor)
        return className.startsWith("com/torrenex/agent/") && !className.startsWith("com/torrenex/agent/base/api/controller/")
                && !className.startsWith("com/torrenex/agent/base/api/probe/injected/") || className.startsWith("com/torrenex/annotation/")
                || className.startsWith("org/objectweb/asm/");
    }

    /**
     * Caches the answer per loader. Weak keys let a loader be collected, and the synchronized
     * wrapper lets transforms on several threads share the map.
     */
    private final Map<ClassLoader, Boolean> loaders = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Whether the classes of a loader can call the agent's callee classes (those of isolated
     * loaders can't, so they are left alone; those of the boot loader only when the agent is on
     * the boot class path).
     */
    private boolean seesAgent(ClassLoader loader) {
        if (loader == null)
            return TorrenexProbeCallee.class.getClassLoader() == null;
        Boolean sees = loaders.get(loader);
        if (sees == null) {
            try {
                // The loader must resolve the name to the very same Class object; a loader that
                // defines its own copy, or finds none, does not see the agent. Passing false
                // avoids running static initializers.
                sees = Class.forName(TorrenexProbeCallee.class.getName(), false, loader) == TorrenexProbeCallee.class;
            } catch (Throwable t) {
                // Any failure, linkage errors included, is cached as false, so the lookup is not
                // repeated for that loader.
                sees = Boolean.FALSE;
            }
            loaders.put(loader, sees);
        }
        return sees;
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
        if (className == null || isOwnClass(className) || active.get() != null || !seesAgent(loader))
            return null;
        active.set(Boolean.TRUE);
        // The scan reads the current loader from the definition manager; the finally block clears
        // it, together with the thread marker, even when instrumenting throws.
        definitions.setLoader(loader);
        try {
            // Only a first load may gain methods, because the JVM does not let a redefinition add
            // methods.
            return instrument(className, classfileBuffer, classBeingRedefined == null);
        } catch (Throwable t) {
            AgentLog.error(t);
            return null;
        } finally {
            definitions.setLoader(null);
            active.remove();
        }
    }

    byte[] instrument(String className, byte[] bytes, boolean canAddMethods) {
        // Trigger calls go in first, so the probe passes read the triggered bytes; triggered stays
        // null when nothing was added.
        byte[] triggered = addTriggerCalls(className, bytes);
        if (triggered != null)
            bytes = triggered;
        ClassReader reader = new ClassReader(bytes);
        MethodInstrumentation scan = new MethodInstrumentation(definitions, false, true);
        List<String[]> methods = new ArrayList<>();
        Map<String, Integer> access = new HashMap<>();
        // SKIP_CODE and SKIP_FRAMES make this pass read only declarations and annotations, which
        // is enough for the scan to match probes.
        reader.accept(new ClassVisitor(Opcodes.ASM9, scan) {
            @Override
            public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
                methods.add(new String[] {name, desc});
                access.put(name + desc, acc);
                return super.visitMethod(acc, name, desc, signature, exceptions);
            }
        }, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
        Map<InterceptionMethod, Set<ProbeDefinition>> pending = scan.getPendingByKey();
        // Without probes the result is the trigger result, which is null when the class is
        // unchanged.
        if (pending.isEmpty())
            return triggered;
        Type ownerType = Type.getObjectType(className);
        boolean hooked = false;
        // One mutable key serves all lookups; a fresh key is built for each registration so the
        // reused one is never stored.
        InterceptionMethod key = new InterceptionMethod(null, null);
        for (String[] m : methods) {
            int acc = access.get(m[0] + m[1]);
            // Abstract methods have no code to hook, and bridge methods only forward to another
            // method.
            if ((acc & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_BRIDGE)) != 0)
                continue;
            // probes of this very method, then those of every overload of its name
            Set<ProbeDefinition> probes = new LinkedHashSet<>();
            Set<ProbeDefinition> exact = pending.get(key.set(null, m[0], m[1]));
            if (exact != null)
                probes.addAll(exact);
            // A key with a null descriptor holds probes for every overload of the name. The
            // LinkedHashSet keeps exact probes first and drops a probe listed under both keys.
            Set<ProbeDefinition> named = pending.get(key.set(null, m[0], null));
            if (named != null)
                probes.addAll(named);
            if (probes.isEmpty())
                continue;
            caches.register(new InterceptionMethod(null, null).set(className, m[0], m[1]),
                    new ProbeMethodAdapter(acc, m[0], m[1], new ArrayList<>(probes), className, ownerType, definitions));
            hooked = true;
        }
        if (!hooked)
            return triggered;
        AgentLog.log(MetricCategory.INSTRUMENTATION, 1, false, "instrumenting %s: %s\n", className, pending.keySet());
        // Only stack and local sizes are recomputed. The adapters must keep frames valid, and
        // EXPAND_FRAMES hands those frames to them uncompressed.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new CachingMethodInstrumentation(writer, wrapNativeMethods && canAddMethods, caches), ClassReader.EXPAND_FRAMES);
        return writer.toByteArray();
    }

    /**
     * The class with calls of the method-call triggers in the methods that the trigger
     * configuration names, null if it names none of them.
     */
    private static byte[] addTriggerCalls(String className, byte[] bytes) {
        String dotted = className.replace('/', '.');
        boolean named = false;
        for (com.torrenex.agent.base.runtime.CallInfo info : com.torrenex.agent.base.runtime.MethodIds.all())
            named |= dotted.equals(info.getClassName());
        if (!named)
            return null;
        final Type owner = Type.getObjectType(className);
        // A one-element array lets the anonymous visitor record a change, because captured locals
        // must be effectively final.
        final boolean[] changed = new boolean[1];
        ClassReader reader = new ClassReader(bytes);
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int acc, String name, String desc, String signature, String[] exceptions) {
                MethodVisitor mv = super.visitMethod(acc, name, desc, signature, exceptions);
                // Abstract and native methods have no body, and the static initializer never gets
                // trigger calls; an id of 0 means the method has no trigger.
                int id = (acc & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE)) != 0 || "<clinit>".equals(name) ? 0
                        : TriggerMethodAdapter.idOf(className, name, desc);
                if (id == 0)
                    return mv;
                changed[0] = true;
                AgentLog.log(MetricCategory.INSTRUMENTATION, 1, false, "trigger calls in %s.%s%s\n", className, name, desc);
                return new TriggerMethodAdapter(mv, acc, name, desc, owner, id);
            }
        }, ClassReader.EXPAND_FRAMES);
        return changed[0] ? writer.toByteArray() : null;
    }
}
