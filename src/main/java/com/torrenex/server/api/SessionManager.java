package com.torrenex.server.api;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.data.user.User;
import com.torrenex.server.core.ClientSession;

import java.rmi.RemoteException;

/**
 * Opens the sessions of logged-in users: each is exported for RMI on the server's port and
 * registered with the open connections until its client lets go of it.
 */
@Singleton
public class SessionManager {

    @Inject
    private ActiveRegistry registry;

    @Inject
    private CursorProvider cursorProvider;

    @Inject
    private com.torrenex.sampling.api.SampleService samples;

    @Inject
    private com.torrenex.server.history.LiveHistory liveHistory;

    @Inject
    private com.torrenex.backend.config.SamplingSettings settings;

    @Inject
    @Named("remoteServerPort")
    private int port;

    public ClientConnection openSession(User user, ServerAccess server) throws RemoteException {
        ClientSession session = new ClientSession(user, server, cursorProvider, registry, samples, liveHistory, settings);
        ClientSession.export(session, port);
        registry.register(session);
        return session;
    }
}
