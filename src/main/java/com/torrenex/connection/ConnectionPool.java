package com.torrenex.connection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The PRIMARY connections of the connected agents, by the agent's address, and the threads that
 * send requests in the background.
 */
public class ConnectionPool {

	private static final AtomicInteger threadCount = new AtomicInteger();
	private static final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "agent-request-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});

	private final Map<String, ProfilerConfig> connections = new ConcurrentHashMap<String, ProfilerConfig>();

	public static ExecutorService executor() {
		return executor;
	}

	/**
	 * Adds the PRIMARY connection of an agent; an older connection under the same address is closed.
	 */
	public void register(String address, ProfilerConfig connection) {
		ProfilerConfig old = connections.put(address, connection);
		if (old != null && old != connection) {
			old.close();
		}
	}

	/**
	 * @return the PRIMARY connection of the agent with that address, null if it is not connected
	 */
	public ProfilerConfig get(String address) {
		return connections.get(address);
	}

	/**
	 * Removes a closed connection.
	 */
	public void release(String address, ProfilerConfig connection) {
		connections.remove(address, connection);
	}

	public Collection<ProfilerConfig> getConnections() {
		return new ArrayList<ProfilerConfig>(connections.values());
	}
}
