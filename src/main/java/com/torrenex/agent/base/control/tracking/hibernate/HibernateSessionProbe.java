package com.torrenex.agent.base.control.tracking.hibernate;

/**
 * Marks the target of the Hibernate session probe; its calls are always recorded as payloads.
 */
public interface HibernateSessionProbe {
}
