/*
 * Holds, next to the definition, handler and declaring class that its parent probe keeps, the
 * inherited annotation a super type declared and the attribute values read from it. All fields are
 * set once in the constructor and only read through the getters.
 */
package com.torrenex.agent.definitions.probes;

import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.callee.AnnotationHandler;
import com.torrenex.agent.definitions.classinfo.InheritedAnnotation;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;

import java.util.Map;
import java.util.Set;

/**
 * The probe of an annotation that a super type declares for its subclasses.
 */
public class InheritedAnnotationProbe extends AnnotationProbe {
    private final InheritedAnnotation annotation;
    private final Map<String, Object> attributes;

    public InheritedAnnotationProbe(AnnotationDef def, Set<ClassLoaderMatcher> excludedClassLoaders,
            AnnotationHandler handler, String declaringClass, InheritedAnnotation annotation,
            Map<String, Object> attributes) {
        super(def, excludedClassLoaders, handler, declaringClass);
        this.annotation = annotation;
        // The map is kept as passed, not copied, so later changes by its owner show through
        // getAttributes.
        this.attributes = attributes;
    }

    public InheritedAnnotation getAnnotation() {
        return annotation;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
