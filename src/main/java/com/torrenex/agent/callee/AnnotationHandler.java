package com.torrenex.agent.callee;

/**
 * Handler of an annotation-based transaction definition.
 */
public interface AnnotationHandler extends Handler {
}
