package com.torrenex.agent.definitions.model.pojo;

import com.torrenex.agent.callee.PojoHandler;
import com.torrenex.agent.definitions.rules.HandlerContextFactory;

/**
 * A transaction definition for plain classes together with the handler that names its transactions.
 */
public abstract class PojoDefinition {
    private final TransactionOptions options;

    protected PojoDefinition(TransactionOptions options) {
        this.options = options;
    }

    public TransactionOptions getOptions() {
        return options;
    }

    /**
     * Returns null when the definition doesn't apply in the given context.
     */
    public abstract PojoHandler createHandler(HandlerContextFactory.Context context);

    @Override
    public String toString() {
        return String.valueOf(options);
    }
}
