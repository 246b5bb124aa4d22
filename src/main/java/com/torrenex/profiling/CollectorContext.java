/*
 * Holds everything one collection pass needs: the target VM, its history, the profiler config, the
 * connection, a name-to-ValueSource map and the configured names. Collectors can read these
 * through getters, record the names they have already met in a thread-safe set, and ask
 * filterNames for the current set of names matched by a FilterSpec.
 */
package com.torrenex.profiling;

import com.torrenex.agent.base.control.ValueSource;
import com.torrenex.agent.filter.FilterSpec;
import com.torrenex.connection.ProfilerConfig;
import com.torrenex.data.vmdata.Connection;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.LiveVmHistory;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.concurrent.GuardedBy;

public class CollectorContext {
	private final VM vm;
	private final ProfilerConfig config;
	private final Connection connection;
	private final Map<String, ValueSource> mbeans;
	private final String[] names;
	private final LiveVmHistory options;
	/**
	 * Wrapped by Collections.synchronizedSet so threads can add single names concurrently;
	 * iterating it still needs a lock on the set itself.
	 */
	private final Set<String> seenNames = Collections.synchronizedSet(new HashSet<String>());
	private final Object lock = new Object();

	@GuardedBy("mbeanGuard")
	private Set<String> matchedNames;

	public CollectorContext(String[] names, VM vm, LiveVmHistory options, ProfilerConfig config, Map<String, ValueSource> mbeans, Connection connection) {
		this.names = names;
		this.vm = vm;
		this.options = options;
		this.config = config;
		this.mbeans = mbeans;
		this.connection = connection;
	}

	public String[] getNames() {
		return names;
	}

	public LiveVmHistory getOptions() {
		return options;
	}

	/**
	 * A null map is treated as having no entries, so any name then yields null.
	 */
	public ValueSource getMBean(String name) {
		return mbeans == null ? null : mbeans.get(name);
	}

	public ProfilerConfig getConfig() {
		return config;
	}

	public VM getVm() {
		return vm;
	}

	public Connection getConnection() {
		return connection;
	}

	public Set<String> getSeenNames() {
		return seenNames;
	}

	/**
	 * Under lock, the cached matchedNames is replaced only when the filter reports a change;
	 * otherwise the set from an earlier call is returned again. A null filter, or a filter whose
	 * names are still unset, gives an empty list even if an earlier filter had filled the cache.
	 */
	public Collection<String> filterNames(FilterSpec filter) {
		synchronized (lock) {
			if (filter != null) {
				if (filter.hasChanged()) {
					matchedNames = filter.getNames();
				}
				if (matchedNames != null) {
					return matchedNames;
				}
			}
		}
		return Collections.emptyList();
	}

}
