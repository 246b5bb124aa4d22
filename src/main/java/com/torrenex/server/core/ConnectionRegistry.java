package com.torrenex.server.core;

import com.welneria.framework.lifecycle.PostConstructAware;
import com.google.inject.Singleton;
import com.torrenex.annotation.Metric;
import com.torrenex.annotation.TelemetryFormat;
import com.torrenex.backend.Loggers;
import com.torrenex.backend.event.Modification;
import com.torrenex.backend.event.ModificationNotifier;
import com.torrenex.data.user.User;
import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.api.ClientConnection;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Singleton registry of the currently open client connections. It also keeps a running total of
 * all registrations for the telemetry metrics below.
 */
@Singleton
public class ConnectionRegistry implements PostConstructAware, ModificationNotifier, ActiveRegistry {
	
	public static final Logger LOG = Loggers.SERVER;
	
	/**
	 * Set in postConstruct so the static metric methods can reach the injected singleton. Until
	 * then both metrics report 0.
	 */
	private static volatile ConnectionRegistry instance;
	
	private Set<ClientConnection> connections = new HashSet<ClientConnection>();
	/**
	 * Incremented on every register call and never decremented. A connection registered twice
	 * counts twice here but appears once in the set.
	 */
	private long connectionCounter;
	
	@Override
	public synchronized void register(ClientConnection connection) {
		connections.add(connection);
		connectionCounter++;
	}

	@Override
	public synchronized void unregister(ClientConnection connection) {
		connections.remove(connection);
	}
	
	@Override
	public synchronized Collection<ClientConnection> getConnections() {
		// A copy: the caller iterates it outside the lock (notifyListeners), while sessions come
		// and go.
		return Collections.unmodifiableCollection(new ArrayList<>(connections));
	}
	
	@Override
	public synchronized Collection<User> getUsers() {
		// A user with several open connections appears once. Connections whose user lookup fails
		// are left out of the result.
		Set<User> users = new HashSet<>();
		for (ClientConnection connection: connections) {
			try {
				users.add(connection.getUser());
			}
			catch (RemoteException ex) {
				ex.printStackTrace();
			}
		}
		return users;
	}

	@Override
	public void broadcastModification(User changedUser, Modification modification) {
		notifyListeners(changedUser, modification, null);
	}
	
	@Override
	public void notifyListeners(User changedUser, Modification modification, ClientConnection excludedConnection) {
		for (ClientConnection connection: getConnections()) {
			if (connection instanceof UserModificationListener) {
				UserModificationListener modListener = (UserModificationListener) connection;
				try {
					// A null changedUser notifies every listener. Otherwise only the connections
					// of that user are notified.
					if (changedUser == null || modListener.getUser().equals(changedUser)) {
						// The excluded connection is matched by identity. A null value excludes
						// nobody.
						if ( ! (modListener == excludedConnection)) {
							modListener.onModification(modification);
						}
					}
				}
				catch (RemoteException ex) {
					// A failing listener is only logged, so the remaining listeners are still
					// notified.
					LOG.error("error invoking modification listener", ex);
				}
			}
		}
	}
	
	@Override
	public synchronized void clear() {
		connections.clear();
	}
	
	@Override
	public void postConstruct() {
		instance = this;
	}
	
	@Metric(value="Server Connections", format=@TelemetryFormat(groupAverage=false))
	private static long connectionCount() {
		if (instance != null) {
			return instance.getConnections().size();
		}
		return 0;
	}
	
	@Metric(value="Total Server Connections", format=@TelemetryFormat(groupAverage=false))
	private static long totalConnectionCount() {
		if (instance != null) {
			return instance.getTotalConnections();
		}
		return 0;
	}
	
	private synchronized long getTotalConnections() {
		return connectionCounter;
	}

}
