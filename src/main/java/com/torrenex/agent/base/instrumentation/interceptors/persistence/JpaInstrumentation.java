package com.torrenex.agent.base.instrumentation.interceptors.persistence;

import com.torrenex.agent.base.hibernate.tracking.ProbeBase;

/**
 * The persistence probe for the JPA API itself; the provider probes do the recording, so it adds
 * no interceptions of its own.
 */
public class JpaInstrumentation extends ProbeBase {
    public JpaInstrumentation(PersistenceContext context, boolean initiallyDisabled) {
        super(context, initiallyDisabled);
    }
}
