/*
 * Creates the session of each demo login, exports it for RMI on the injected remoteServerPort, and
 * registers it in the active registry before returning it.
 */
package com.torrenex.server.core.demo;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.data.user.User;
import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerAccess;
import com.torrenex.server.core.ClientSession;

import java.io.UncheckedIOException;
import java.rmi.RemoteException;

/**
 * Opens demo sessions over one DemoDataSource, exported on the server's port like the other
 * sessions and registered with the open connections.
 */
@Singleton
public class DemoSessionFactory implements SessionFactory {

    /**
     * The factory is a singleton, so this one source gives every demo session the same VMs, start
     * time and Random.
     */
    private final DemoDataSource dataSource = new DemoDataSource();

    @Inject
    private ActiveRegistry registry;

    @Inject
    @Named("remoteServerPort")
    private int port;

    @Override
    public ClientConnection createSession(User user, ServerAccess server) {
        DemoSession session = new DemoSession(user, dataSource, registry);
        try {
            ClientSession.export(session, port);
        } catch (RemoteException e) {
            // createSession declares no checked exception, so the RemoteException, which is an
            // IOException, is wrapped. A session whose export fails is never registered.
            throw new UncheckedIOException(e);
        }
        registry.register(session);
        return session;
    }
}
