package com.torrenex.server.core;

import com.torrenex.backend.event.Modification;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.user.User;
import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerAccess;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.List;

/**
 * The session of a logged-in user. It reads the transaction views through the cursor provider and
 * receives the modifications of its user. When no client holds it any more, RMI calls
 * unreferenced and the session leaves the open connections.
 */
public class ClientSession implements ClientConnection, UserModificationListener, Unreferenced {

    private final User user;
    private final ServerAccess server;
    private final CursorProvider cursorProvider;
    private final ActiveRegistry registry;
    private final List<Modification> modifications = new ArrayList<>();

    public ClientSession(User user, ServerAccess server, CursorProvider cursorProvider, ActiveRegistry registry) {
        this.user = user;
        this.server = server;
        this.cursorProvider = cursorProvider;
        this.registry = registry;
    }

    /**
     * Exports a session (or the server object) on the given port, the one of the RMI registry.
     */
    public static void export(java.rmi.Remote remote, int port) throws RemoteException {
        UnicastRemoteObject.exportObject(remote, port);
    }

    public static void unexport(java.rmi.Remote remote) {
        try {
            UnicastRemoteObject.unexportObject(remote, true);
        } catch (NoSuchObjectException e) {
            // not exported (any more)
        }
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public TransactionTreeData getTransactionTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim) {
        return cursorProvider.getTreeData(cursor, removeEmpty, trim);
    }

    @Override
    public TransactionTreeData getSimpleTransactionTreeData(TransactionCursor cursor, boolean removeEmpty) {
        return cursorProvider.getFlatTreeData(cursor, removeEmpty, false);
    }

    @Override
    public ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean emptyOnUnavailable, int limit) {
        return cursorProvider.getHotspots(cursor, emptyOnUnavailable, limit);
    }

    @Override
    public synchronized void onModification(Modification modification) {
        modifications.add(modification);
    }

    /**
     * The modifications received since the last call.
     */
    public synchronized List<Modification> takeModifications() {
        List<Modification> taken = new ArrayList<>(modifications);
        modifications.clear();
        return taken;
    }

    @Override
    public void unreferenced() {
        registry.unregister(this);
        unexport(this);
    }
}
