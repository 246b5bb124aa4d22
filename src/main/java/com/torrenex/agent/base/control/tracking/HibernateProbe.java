package com.torrenex.agent.base.control.tracking;

/**
 * Marks the target of the Hibernate probe; its calls are always recorded as payloads.
 */
public interface HibernateProbe {
}
