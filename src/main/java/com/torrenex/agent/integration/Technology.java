/*
 * Lists instrumentable technologies, each with a label. TechnologyFilter turns a set of label
 * strings into the set of enabled constants, matching labels exactly and ignoring unknown ones.
 * Any technology that is not in that set counts as disabled.
 */
package com.torrenex.agent.integration;

import java.util.HashSet;
import java.util.Set;

public enum Technology {
	PERSISTENCE("persistence"),
	JDBC("jdbc"),
	JMS("jms"),
	JNDI("jndi"),
	SERVLET("servlet"),
	RMI("rmi"),
	WS("ws"),
	REMOTE_EJB("remoteEjb"),
	HIBERNATE_3("hibernate3"),
	HIBERNATE_4("hibernate4"),
	ECLIPSE_LINK("eclipseLink"),
	OPEN_JPA("openJpa"),
	MONGO_DB("mongoDb"),
	CASSANDRA("cassandra"),
	HBASE("hbase"),
	LOGGING("logging"),
	MBEAN("mbean");
	
	private final String label;
	
	Technology(String label) {
		this.label = label;
	}
	
	public String getLabel() {
		return label;
	}
	
	public static class TechnologyFilter {
		private final Set<Technology> enabled = new HashSet<Technology>();
		
		/**
		 * Labels are case-sensitive, so "JDBC" does not enable JDBC; an empty set disables every
		 * technology.
		 */
		public TechnologyFilter(Set<String> enabledLabels) {
			for (Technology technology : Technology.values()) {
				if (enabledLabels.contains(technology.getLabel())) {
					enabled.add(technology);
				}
			}
		}
		
		public Set<Technology> getEnabled() {
			return enabled;
		}
		
		public boolean isDisabled(Technology technology) {
			return !enabled.contains(technology);
		}
	}
}
