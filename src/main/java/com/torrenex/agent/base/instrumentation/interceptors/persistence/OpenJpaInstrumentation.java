package com.torrenex.agent.base.instrumentation.interceptors.persistence;

import com.torrenex.agent.base.hibernate.tracking.ProbeBase;

/**
 * The persistence probe for OpenJPA; it adds no interceptions of its own.
 */
public class OpenJpaInstrumentation extends ProbeBase {
    public OpenJpaInstrumentation(PersistenceContext context, boolean initiallyDisabled) {
        super(context, initiallyDisabled);
    }
}
