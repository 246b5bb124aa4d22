package com.torrenex.agent.definitions.probes;

import com.torrenex.agent.base.model.config.filter.ClassLoaderMatcher;
import com.torrenex.agent.callee.AnnotationHandler;
import com.torrenex.agent.definitions.model.annotation.AnnotationDef;

import java.util.Set;

/**
 * The probe of an annotation definition that matched a class, its methods or a super type.
 */
public class AnnotationProbe extends TypeProbe {
    private final String declaringClass;

    public AnnotationProbe(AnnotationDef def, Set<ClassLoaderMatcher> excludedClassLoaders, AnnotationHandler handler,
            String declaringClass) {
        super(def, excludedClassLoaders, handler);
        this.declaringClass = declaringClass;
    }

    public String getDeclaringClass() {
        return declaringClass;
    }
}
