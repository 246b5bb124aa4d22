package com.torrenex.agent.base.instrumentation.interceptors.persistence;

import com.torrenex.agent.base.hibernate.tracking.ProbeContext;

/**
 * The persistence state shared by the persistence probe, the JDBC recorder and the JPA provider
 * probes.
 */
public class PersistenceContext extends ProbeContext {
    public PersistenceContext(boolean disabled) {
        super(disabled);
    }
}
