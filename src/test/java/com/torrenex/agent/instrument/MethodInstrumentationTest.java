/*
 * scan() runs a class file through a MethodInstrumentation visitor with code and frames skipped,
 * and returns its pending map from interception method to probe definitions. A single inherited
 * rule on Callable's erased call() is registered, and the map shows where it applies.
 */
package com.torrenex.agent.instrument;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.definitions.DefinitionManager;
import com.torrenex.agent.definitions.probes.InstanceProbe;
import com.torrenex.agent.definitions.probes.ProbeDefinition;
import com.torrenex.annotation.Exclude;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The scan of a class finds the interceptor methods that apply to it through its hierarchy, and an
 * excluded class gets none.
 */
public class MethodInstrumentationTest {
    /**
     * Because call() returns String, the compiler adds a bridge method call()Object, which is the
     * one that matches the rule.
     */
    public static class Task implements Callable<String> {
        public String call() {
            return "done";
        }
    }

    /**
     * Same shape and bridge method as Task, but annotated, so no method is expected to apply.
     */
    @Exclude
    public static class ExcludedTask implements Callable<String> {
        public String call() {
            return "done";
        }
    }

    private static Map<InterceptionMethod, Set<ProbeDefinition>> scan(Class<?> c, DefinitionManager definitions) throws Exception {
        MethodInstrumentation mi = new MethodInstrumentation(definitions, false, true);
        try (InputStream in = c.getResourceAsStream("/" + c.getName().replace('.', '/') + ".class")) {
            // Only the class header and method declarations are needed, so method bodies and
            // frames are not read.
            new ClassReader(in).accept(mi, ClassReader.SKIP_CODE | ClassReader.SKIP_FRAMES);
        }
        return mi.getPendingByKey();
    }

    @Test
    void interceptorOfAnInterfaceAppliesToImplementationsUnlessExcluded() throws Exception {
        DefinitionManager definitions = new DefinitionManager();
        // The rule names the interface with a dot-separated name and its erased descriptor, with
        // the inherited flag set.
        InterceptedClass rule = new InterceptedClass("java.util.concurrent.Callable", "call", "()Ljava/lang/Object;", InterceptedClass.INHERITED).prepare();
        // The id is read back below through originId to prove the probe came from this rule.
        rule.setProbeId(-7);
        definitions.setInterceptedClasses(List.of(rule));

        // the bridge method call()Object of Task matches; call()String does not
        Set<ProbeDefinition> probes = scan(Task.class, definitions).get(new InterceptionMethod("call", "()Ljava/lang/Object;"));
        assertNotNull(probes);
        assertEquals(-7, ((InstanceProbe) probes.iterator().next()).originId());
        assertNull(scan(Task.class, definitions).get(new InterceptionMethod("call", "()Ljava/lang/String;")));

        // The excluded class gives an empty map although it carries the same bridge method.
        assertTrue(scan(ExcludedTask.class, definitions).isEmpty());
    }

    @Test
    void classWithoutSuperclassIsScanned() throws Exception {
        // Object has no superclass; with no rules, its scan completes and finds nothing.
        assertTrue(scan(Object.class, new DefinitionManager()).isEmpty());
    }
}
