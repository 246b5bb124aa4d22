/*
 * Holds the current instrumentation definitions behind synchronized getters and setters, so each
 * map or set is swapped as a whole by reference. Most setters store an unmodifiable view of the
 * collection they are given, so callers cannot change it through the cache; changes made later to
 * the passed-in collection still show through the view. reset swaps every field back to a fresh
 * empty collection, and references handed out earlier keep the old contents.
 */
package com.torrenex.agent.definitions;

import com.torrenex.agent.base.core.InterceptorDefinition;
import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.definitions.model.annotation.AnnotationDefinition;
import com.torrenex.agent.definitions.model.pojo.PojoDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Caches instrumentation definitions.
 */
public class DefinitionCache {

    /**
     * The one mutable field: a synchronized set returned directly, so callers add names to it
     * without taking the cache's lock.
     */
    private Set<String> classNames = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Each definition field starts as an empty unmodifiable collection, so the getters return
     * empty rather than null before the first set.
     */
    private Map<ClassLoaderMatcher, List<InterceptorDefinition>> interceptors = Collections.unmodifiableMap(new HashMap<ClassLoaderMatcher, List<InterceptorDefinition>>());

    private Map<ClassLoaderMatcher, List<PojoDefinition>> pojoDefinitions = Collections.unmodifiableMap(new HashMap<ClassLoaderMatcher, List<PojoDefinition>>());

    private Map<String, List<PojoDefinition>> pojoDefinitionsByName = Collections.unmodifiableMap(new HashMap<String, List<PojoDefinition>>());

    private Map<String, List<AnnotationDefinition>> annotationDefinitions = Collections.unmodifiableMap(new HashMap<String, List<AnnotationDefinition>>());

    private Set<String> ignoredClassNames = Collections.unmodifiableSet(new HashSet<String>());

    public synchronized Set<String> getClassNames() {
        return classNames;
    }

    public synchronized Map<ClassLoaderMatcher, List<InterceptorDefinition>> getInterceptors() {
        return interceptors;
    }

    /**
     * Stored as given, without the unmodifiable wrapper that the other setters apply.
     */
    public synchronized void setInterceptors(Map<ClassLoaderMatcher, List<InterceptorDefinition>> interceptors) {
        this.interceptors = interceptors;
    }

    public synchronized Map<ClassLoaderMatcher, List<PojoDefinition>> getPojoDefinitions() {
        return pojoDefinitions;
    }

    public synchronized void setPojoDefinitions(Map<ClassLoaderMatcher, List<PojoDefinition>> pojoDefinitions) {
        // Collections.unmodifiableMap throws NullPointerException for a null map, so the previous
        // value stays in place.
        this.pojoDefinitions = Collections.unmodifiableMap(pojoDefinitions);
    }

    public synchronized Map<String, List<PojoDefinition>> getPojoDefinitionsByName() {
        return pojoDefinitionsByName;
    }

    public synchronized void setPojoDefinitionsByName(Map<String, List<PojoDefinition>> pojoDefinitionsByName) {
        this.pojoDefinitionsByName = Collections.unmodifiableMap(pojoDefinitionsByName);
    }

    public synchronized Map<String, List<AnnotationDefinition>> getAnnotationDefinitions() {
        return annotationDefinitions;
    }

    /**
     * Both fields are replaced within one locked call, so no other synchronized accessor runs
     * between the two assignments.
     */
    public synchronized void setAnnotationDefinitions(Map<String, List<AnnotationDefinition>> annotationDefinitions, Set<String> ignoredClassNames) {
        this.annotationDefinitions = Collections.unmodifiableMap(annotationDefinitions);
        this.ignoredClassNames = Collections.unmodifiableSet(ignoredClassNames);
    }

    public synchronized Set<String> getIgnoredClassNames() {
        return ignoredClassNames;
    }

    public synchronized void reset() {
        // classNames gets a new set rather than being cleared, so a set obtained earlier keeps its
        // names.
        classNames = Collections.synchronizedSet(new HashSet<String>());
        interceptors = Collections.unmodifiableMap(new HashMap<ClassLoaderMatcher, List<InterceptorDefinition>>());
        pojoDefinitions = Collections.unmodifiableMap(new HashMap<ClassLoaderMatcher, List<PojoDefinition>>());
        pojoDefinitionsByName = Collections.unmodifiableMap(new HashMap<String, List<PojoDefinition>>());
        annotationDefinitions = Collections.unmodifiableMap(new HashMap<String, List<AnnotationDefinition>>());
        ignoredClassNames = Collections.unmodifiableSet(new HashSet<String>());
    }
}
