package com.torrenex.agent.base.instrumentation.interceptors.persistence;

import com.torrenex.agent.base.control.tracking.HibernateProbe;
import com.torrenex.agent.base.hibernate.tracking.ProbeContext;

/**
 * The persistence state shared by the persistence probe, the JDBC recorder and the JPA provider
 * probes; as the target of the persistence probe its statements are recorded as payloads.
 */
public class PersistenceContext extends ProbeContext implements HibernateProbe {
    public PersistenceContext(boolean disabled) {
        super(disabled);
    }
}
