/*
 * Uses reflection to reach Instrumentation.redefineModule and Class.getModule, so it also loads on
 * VMs without modules, where both stay null and redefine does nothing. On each probe registration
 * it opens the given package of the class's module to this class's own module. On unregistration
 * it exports that package to the same module instead. Failures of the reflective call are recorded
 * under the instrumentation metric category and never thrown.
 */
package com.torrenex.agent.integration;

import com.torrenex.agent.base.ProbeRegistry;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.util.ErrorRecorder;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Observes probe registration and exports or opens the affected packages of JPMS modules to the agent's module.
 */
public class ModuleExporter implements ProbeRegistry.ProbeListener {
    private final Instrumentation instrumentation;
    private final Method redefineModuleMethod;
    private final Method getModuleMethod;
    private final Set<?> ownModuleSet;

    public ModuleExporter(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
        Method redefineModuleMethod, getModuleMethod;
        Object ownModule;
        try {
            Class<?> module = Class.forName("java.lang.Module");
            redefineModuleMethod = Instrumentation.class.getMethod("redefineModule", module, Set.class, Map.class, Map.class, Set.class, Map.class);
            getModuleMethod = Class.class.getMethod("getModule");
            // The module of this object's runtime class, which becomes the single target module
            // for every package.
            ownModule = getModuleMethod.invoke(getClass());
        } catch (Throwable ignored) {
            redefineModuleMethod = null;
            getModuleMethod = null;
            ownModule = null;
        }
        this.redefineModuleMethod = redefineModuleMethod;
        this.getModuleMethod = getModuleMethod;
        this.ownModuleSet = Collections.singleton(ownModule);
    }

    @Override
    public void onRegister(Class type, String packageName) {
        redefine(type, Collections.<String, Set<?>>emptyMap(), singletonMapFor(packageName));
    }

    @Override
    public void onUnregister(Class type, String packageName) {
        redefine(type, singletonMapFor(packageName), Collections.<String, Set<?>>emptyMap());
    }

    private Map<String, ? extends Set<?>> singletonMapFor(String packageName) {
        return Collections.singletonMap(packageName, ownModuleSet);
    }

    private void redefine(Class<?> type, Map<?, ?> exports, Map<?, ?> opens) {
        if (redefineModuleMethod != null) {
            try {
                // Arguments in redefineModule order: the class's module, no extra reads, the
                // exports map, the opens map, no extra uses and no extra provides.
                redefineModuleMethod.invoke(instrumentation, getModuleMethod.invoke(type),
                        Collections.emptySet(), exports, opens, Collections.emptySet(), Collections.emptyMap());
            } catch (Throwable throwable) {
                ErrorRecorder.record(MetricCategory.INSTRUMENTATION, 0, false, throwable);
            }
        }
    }
}
