package com.torrenex.agent.base.hibernate.tracking;

/**
 * The state that the persistence probes (Hibernate, JPA providers) share with the JDBC probe. The
 * persistence context of the built-in probes extends it.
 */
public class ProbeContext {
}
