/*
 * Holds the agent's instrumentation rules and what scanning has learned about classes, as one
 * shared instance reached through getInstance. The two rule maps are replaced whole through
 * volatile fields. Class infos, annotation states, annotated methods and bound classes sit in
 * concurrent maps that fill up as classes are scanned. When find meets an unknown class, it reads
 * the super name and interfaces from the class file through the loader that setLoader stored for
 * the thread, then caches the result. reset empties all of it.
 */
package com.torrenex.agent.definitions;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.definitions.classinfo.ClassInfo;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;
import com.torrenex.agent.definitions.model.annotation.AnnotationDefinition;
import com.torrenex.agent.definitions.model.pojo.PojoDefinition;
import com.torrenex.agent.definitions.probes.TypeProbe;
import com.torrenex.agent.definitions.state.AnnotationState;
import org.objectweb.asm.ClassReader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The agent's instrumentation definitions and what it knows about the classes it has seen. Super
 * types that were not seen are read from the class files of the class loader that loads the class
 * being scanned.
 */
public class DefinitionManager implements ClassResolver, ClassInfo.Lookup {
    private static final DefinitionManager instance = new DefinitionManager();

    private final DefinitionCache cache = new DefinitionCache();
    private volatile Map<InterceptionMethod, List<InterceptedClass>> methodRules = Collections.emptyMap();
    private volatile Map<InterceptionMethod, List<PojoDefinition>> transactionRules = Collections.emptyMap();
    private final Map<String, ClassInfo> classInfos = new ConcurrentHashMap<>();
    private final Map<String, AnnotationState> annotationStates = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Set<InterceptionMethod>>> annotatedMethods = new ConcurrentHashMap<>();
    private final Map<String, Class> bindings = new ConcurrentHashMap<>();
    /**
     * Kept per thread so that scans running at the same time read super types through their own
     * loaders. setLoader(null) removes the entry instead of storing null.
     */
    private final ThreadLocal<ClassLoader> loader = new ThreadLocal<>();

    public static DefinitionManager getInstance() {
        return instance;
    }

    public DefinitionCache getCache() {
        return cache;
    }

    /**
     * Sets the interceptor methods that the registered probes hook, keyed by name and descriptor.
     */
    public void setInterceptedClasses(List<InterceptedClass> interceptedClasses) {
        // Built in a local map and published with one assignment, so readers of methodRules see
        // either the old rules or the complete new ones. Intercepted classes with the same method
        // name and signature share one list under one key.
        Map<InterceptionMethod, List<InterceptedClass>> rules = new HashMap<>();
        for (InterceptedClass c : interceptedClasses) {
            InterceptionMethod key = new InterceptionMethod(c.getMethodName(), c.getSignature());
            rules.computeIfAbsent(key, k -> new ArrayList<>()).add(c);
        }
        methodRules = rules;
    }

    public void setTransactionRules(Map<InterceptionMethod, List<PojoDefinition>> transactionRules) {
        this.transactionRules = transactionRules;
    }

    /**
     * The class loader whose class files describe the super types of the class being scanned.
     */
    public void setLoader(ClassLoader classLoader) {
        if (classLoader == null)
            loader.remove();
        else
            loader.set(classLoader);
    }

    /**
     * Registers a class that injected code hands over, so that probes of its type find it.
     */
    public void register(boolean async, Class bindingClass) {
        // Keyed by the dotted class name, which resolve derives from the slashed owner. A second
        // class with the same name replaces the first.
        bindings.put(bindingClass.getName(), bindingClass);
    }

    @Override
    public Class resolve(String owner, TypeProbe probe) throws ClassNotFoundException {
        // For example, owner com/x/Foo looks up com.x.Foo. If nothing is registered under that
        // name, the call throws ClassNotFoundException instead of returning null.
        String name = owner.replace('/', '.');
        Class c = bindings.get(name);
        if (c == null)
            throw new ClassNotFoundException(name);
        return c;
    }

    @Override
    public AnnotationState getAnnotationState(String className) {
        return annotationStates.get(className);
    }

    @Override
    public void setAnnotationState(String className, AnnotationState state) {
        // A null state removes the entry, because ConcurrentHashMap does not accept null values.
        if (state == null)
            annotationStates.remove(className);
        else
            annotationStates.put(className, state);
    }

    @Override
    public ClassInfo getClassInfo(String name, String superName, String[] interfaces, boolean visitMethodBodies) {
        // Always replaces any earlier info for the same name, including one that find built from a
        // class file.
        ClassInfo info = new ClassInfo(name, superName, interfaces, this);
        classInfos.put(name, info);
        return info;
    }

    @Override
    public ClassInfo find(String internalName) {
        // Each unscanned class is read from its class file at most once. A class that cannot be
        // found is not cached, so later calls try to read it again.
        ClassInfo info = classInfos.get(internalName);
        if (info == null) {
            info = readHeader(internalName);
            if (info != null)
                classInfos.put(internalName, info);
        }
        return info;
    }

    private ClassInfo readHeader(String internalName) {
        ClassLoader l = loader.get();
        String resource = internalName + ".class";
        // With no loader set for the thread, the system class loader's resources are used. Any
        // failure, such as an unreadable class file, gives null, and ClassInfo treats that as an
        // unknown super type.
        try (InputStream in = l != null ? l.getResourceAsStream(resource) : ClassLoader.getSystemResourceAsStream(resource)) {
            if (in == null)
                return null;
            ClassReader reader = new ClassReader(in);
            return new ClassInfo(internalName, reader.getSuperName(), reader.getInterfaces(), this);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Map<String, List<PojoDefinition>> getTypeDefinitions() {
        return cache.getPojoDefinitionsByName();
    }

    @Override
    public Map<String, List<AnnotationDefinition>> getAnnotationDefinitions() {
        return cache.getAnnotationDefinitions();
    }

    @Override
    public Map<InterceptionMethod, List<InterceptedClass>> getMethodRules() {
        return methodRules;
    }

    @Override
    public Map<InterceptionMethod, List<PojoDefinition>> getTransactionRules() {
        return transactionRules;
    }

    /**
     * Descriptors of the annotations with inherited method-level definitions: their methods are
     * recorded, so that subclasses find them.
     */
    @Override
    public Set<String> getTrackedAnnotations() {
        // Computed anew from the cache on each call. A descriptor is added if any one of its
        // definitions is both method-level and inherited, so a list holding one class-level
        // definition and one inherited method-level definition counts.
        Set<String> tracked = new HashSet<>();
        for (Map.Entry<String, List<AnnotationDefinition>> e : cache.getAnnotationDefinitions().entrySet()) {
            for (AnnotationDefinition def : e.getValue()) {
                AnnotationDef a = def.getAnnotationDef();
                if (a.isMethodLevel() && a.isInherited())
                    tracked.add(e.getKey());
            }
        }
        return tracked;
    }

    @Override
    public void registerAnnotatedMethods(String className, String annotation, Set<InterceptionMethod> methods) {
        // A later registration for the same class and annotation replaces the earlier method set.
        annotatedMethods.computeIfAbsent(className, k -> new ConcurrentHashMap<>()).put(annotation, methods);
    }

    @Override
    public Set<InterceptionMethod> findAnnotatedMethods(String className, String annotation) {
        Map<String, Set<InterceptionMethod>> byAnnotation = annotatedMethods.get(className);
        return byAnnotation == null ? null : byAnnotation.get(annotation);
    }

    /**
     * Forgets the definitions and the classes seen, as when the agent stops.
     */
    public void reset() {
        // The rule maps go back to empty maps, not null, so getMethodRules and getTransactionRules
        // still return usable maps after a reset.
        cache.reset();
        methodRules = Collections.emptyMap();
        transactionRules = Collections.emptyMap();
        classInfos.clear();
        annotationStates.clear();
        annotatedMethods.clear();
        bindings.clear();
    }
}
