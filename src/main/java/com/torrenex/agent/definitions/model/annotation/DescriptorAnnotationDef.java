package com.torrenex.agent.definitions.model.annotation;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.definitions.rules.InstrumentationRule;

import java.util.Set;

/**
 * An annotation definition given by the annotation's descriptor. With "implementing only" it
 * applies to the methods a class defines itself, which the class scan hands over.
 */
public class DescriptorAnnotationDef extends AnnotationDef implements InstrumentationRule {
    private final String descriptor;
    private final boolean implementingOnly;
    private TransactionType transactionType;

    public DescriptorAnnotationDef(String descriptor, boolean enabled, boolean inherited, boolean methodLevel,
            boolean implementingOnly) {
        super(enabled, inherited, methodLevel);
        this.descriptor = descriptor;
        this.implementingOnly = implementingOnly;
    }

    /**
     * An enabled definition that makes the annotated classes or methods transactions of the given
     * type, as the EJB and Spring transaction definitions create them.
     */
    public DescriptorAnnotationDef(String descriptor, boolean inherited, boolean methodLevel, TransactionType transactionType) {
        this(descriptor, true, inherited, methodLevel, false);
        this.transactionType = transactionType;
    }

    /**
     * The transaction type of the annotated calls, null if the definition does not fix one.
     */
    public TransactionType getTransactionType() {
        return transactionType;
    }

    public String getDescriptor() {
        return descriptor;
    }

    public boolean definesImplementingOnly() {
        return implementingOnly;
    }

    /**
     * An implementing-only definition applies only once the defined methods are known.
     */
    public boolean requiresMethods() {
        return implementingOnly;
    }

    @Override
    public void setDefinedMethods(Set<InterceptionMethod> methods) {
        setMethods(methods);
    }

    @Override
    public String toString() {
        return descriptor;
    }
}
