package com.torrenex.agent.base;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.ClassTransformer;
import com.torrenex.agent.MethodTransformer;
import com.torrenex.common.AgentComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * The agent's plug-ins: the ClassTransformer and MethodTransformer classes marked @AgentComponent
 * that the class path lists in META-INF/services (the server lists its ProGuard name mapping
 * there), looked up through the given class loader (null: the system class loader). Names the agent records are passed through them in turn; a plug-in that fails leaves
 * the name as it was.
 */
public class AgentComponents {
    private static volatile List<ClassTransformer> classTransformers;
    private static volatile List<MethodTransformer> methodTransformers;

    /**
     * Finds the plug-ins that the given class loader sees; called again, it finds them anew.
     */
    public static synchronized void load(ClassLoader loader) {
        classTransformers = find(ClassTransformer.class, loader);
        methodTransformers = find(MethodTransformer.class, loader);
    }

    private static <T> List<T> find(Class<T> type, ClassLoader loader) {
        List<T> result = new ArrayList<T>();
        Iterator<T> components = ServiceLoader.load(type, loader).iterator();
        while (true) {
            try {
                if (!components.hasNext()) {
                    break;
                }
                T component = components.next();
                if (component.getClass().isAnnotationPresent(AgentComponent.class)) {
                    result.add(component);
                }
            } catch (ServiceConfigurationError e) {
                // a listed class that this class loader does not have
                AgentLog.info("Plug-in not loaded: " + e.getMessage());
            }
        }
        return result;
    }

    public static String className(String className) {
        if (classTransformers == null) {
            load(AgentComponents.class.getClassLoader());
        }
        for (ClassTransformer transformer : classTransformers) {
            try {
                className = transformer.transform(className);
            } catch (Exception e) {
                AgentLog.error(e);
            }
        }
        return className;
    }

    public static String methodName(String owner, String name, String desc) {
        if (methodTransformers == null) {
            load(AgentComponents.class.getClassLoader());
        }
        for (MethodTransformer transformer : methodTransformers) {
            try {
                name = transformer.transformMethod(owner, name, desc);
            } catch (Exception e) {
                AgentLog.error(e);
            }
        }
        return name;
    }
}
