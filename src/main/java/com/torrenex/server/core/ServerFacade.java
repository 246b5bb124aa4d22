package com.torrenex.server.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.server.ServerMain;
import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerSession;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

/**
 * The server object of the RMI clients: an RMI registry on remoteServerPort holds it under
 * {@link #NAME}; it and the sessions are exported on the same port.
 */
@Singleton
public class ServerFacade extends AbstractServerFacade {

    public static final String NAME = ServerSession.class.getSimpleName();

    @Inject
    @Named("remoteServerPort")
    private int port;

    @Inject
    private ActiveRegistry connections;

    private Registry registry;

    /**
     * False (logged) when the registry can't be opened, e.g. because the port is taken.
     */
    public synchronized boolean export() {
        try {
            registry = LocateRegistry.createRegistry(port);
            ClientSession.export(this, port);
            registry.rebind(NAME, this);
            return true;
        } catch (RemoteException e) {
            ServerMain.LOGGER.error("Could not open the RMI registry on port " + port, e);
            unexport();
            return false;
        }
    }

    /**
     * Closes the sessions, the server object and the registry.
     */
    public synchronized void unexport() {
        for (ClientConnection connection : connections.getConnections().toArray(new ClientConnection[0])) {
            ClientSession.unexport(connection);
        }
        connections.clear();
        ClientSession.unexport(this);
        if (registry != null) {
            ClientSession.unexport(registry);
            registry = null;
        }
    }
}
