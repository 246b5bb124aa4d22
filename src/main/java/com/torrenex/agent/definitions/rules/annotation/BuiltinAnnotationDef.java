/*
 * Names the descriptors of the agent's own annotations in the JVM form that class-file readers
 * report. It also passes the enabled, inherited and method-level switches on to the general
 * annotation definition.
 */
package com.torrenex.agent.definitions.rules.annotation;

import com.torrenex.agent.definitions.model.annotation.AnnotationDef;

/**
 * The annotations of the agent's own annotation package.
 */
public class BuiltinAnnotationDef extends AnnotationDef {
    public static final String EXCLUDE_DESC = "Lcom/torrenex/annotation/Exclude;";
    public static final String DEVOPS_TRANSACTION_DESC = "Lcom/torrenex/annotation/DevopsTransaction;";
    public static final String METRIC_DESC = "Lcom/torrenex/annotation/Metric;";
    public static final String DB_OPERATION_DESC = "Lcom/torrenex/annotation/DbOperation;";

    public BuiltinAnnotationDef(boolean enabled, boolean inherited, boolean methodLevel) {
        super(enabled, inherited, methodLevel);
    }
}
