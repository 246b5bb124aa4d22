package com.torrenex.agent.definitions.model.annotation;

import com.torrenex.agent.callee.AnnotationHandler;
import com.torrenex.agent.definitions.rules.HandlerContextFactory;

/**
 * An annotation definition together with the handler that names its transactions.
 */
public abstract class AnnotationDefinition {
    private final AnnotationDef annotationDef;

    protected AnnotationDefinition(AnnotationDef annotationDef) {
        this.annotationDef = annotationDef;
    }

    public AnnotationDef getAnnotationDef() {
        return annotationDef;
    }

    /**
     * Returns null when the definition doesn't apply in the given context.
     */
    public abstract AnnotationHandler createHandler(HandlerContextFactory.Context context);
}
