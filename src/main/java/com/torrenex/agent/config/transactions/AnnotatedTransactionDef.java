/*
 * Abstract base for class-filter transaction definitions that supply annotation definitions.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.definitions.model.annotation.AnnotationDef;

public abstract class AnnotatedTransactionDef extends ClassFilterTransactionDef
{
	public abstract AnnotationDef[] getAnnotationDefinitions();
}
