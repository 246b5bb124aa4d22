package com.torrenex.agent.base.instrumentation.interceptors.persistence;

import com.torrenex.agent.base.hibernate.tracking.HibernateInstrumentation;

/**
 * The Hibernate probe for Hibernate 4, whose action and event classes moved to other packages.
 */
public class Hibernate4Instrumentation extends HibernateInstrumentation {
    public Hibernate4Instrumentation(PersistenceContext context, boolean initiallyDisabled) {
        super(context, initiallyDisabled);
    }

    @Override
    protected String actionPackage() {
        return "org.hibernate.action.internal.";
    }

    @Override
    protected String saveOrUpdateEventClass() {
        return "org.hibernate.event.spi.SaveOrUpdateEvent";
    }
}
