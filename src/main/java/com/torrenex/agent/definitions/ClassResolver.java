package com.torrenex.agent.definitions;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.definitions.classinfo.ClassInfo;
import com.torrenex.agent.definitions.model.annotation.AnnotationDefinition;
import com.torrenex.agent.definitions.model.pojo.PojoDefinition;
import com.torrenex.agent.definitions.probes.TypeProbe;
import com.torrenex.agent.definitions.state.AnnotationState;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The instrumentation rules in force and the state of the classes scanned so far.
 */
public interface ClassResolver extends HierarchyResolver {
    /**
     * The callee class that the hooks of a type probe call for the given class (internal name).
     */
    Class resolve(String owner, TypeProbe probe) throws ClassNotFoundException;

    AnnotationState getAnnotationState(String className);

    void setAnnotationState(String className, AnnotationState state);

    /**
     * The information of a class that is being scanned, created or updated from its header.
     */
    ClassInfo getClassInfo(String name, String superName, String[] interfaces, boolean visitMethodBodies);

    /**
     * Transaction definitions by the internal name of their class.
     */
    Map<String, List<PojoDefinition>> getTypeDefinitions();

    /**
     * Annotation definitions by annotation descriptor.
     */
    Map<String, List<AnnotationDefinition>> getAnnotationDefinitions();

    /**
     * Interceptor methods by method key (name and descriptor; null descriptor for all overloads).
     */
    Map<InterceptionMethod, List<InterceptedClass>> getMethodRules();

    /**
     * Transaction definitions by method key.
     */
    Map<InterceptionMethod, List<PojoDefinition>> getTransactionRules();

    /**
     * Annotation descriptors whose annotated methods are recorded.
     */
    Set<String> getTrackedAnnotations();

    void registerAnnotatedMethods(String className, String annotation, Set<InterceptionMethod> methods);
}
