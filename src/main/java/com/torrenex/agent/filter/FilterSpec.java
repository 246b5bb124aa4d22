package com.torrenex.agent.filter;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set of names that a collector filters by; it remembers whether it changed since its names
 * were last read.
 */
public class FilterSpec {
	private Set<String> names = Collections.emptySet();
	private boolean changed;

	public synchronized void setNames(Set<String> names) {
		this.names = Collections.unmodifiableSet(new LinkedHashSet<String>(names));
		changed = true;
	}

	public synchronized boolean hasChanged() {
		return changed;
	}

	/**
	 * Reading the names clears the changed flag.
	 */
	public synchronized Set<String> getNames() {
		changed = false;
		return names;
	}
}
