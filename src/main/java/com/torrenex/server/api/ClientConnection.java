package com.torrenex.server.api;

import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.user.User;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The session of one logged-in client, reached over RMI.
 */
public interface ClientConnection extends Remote {

    User getUser() throws RemoteException;

    TransactionTreeData getTransactionTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim) throws RemoteException;

    /**
     * The flat tree: one top-level node per transaction with its own time.
     */
    TransactionTreeData getSimpleTransactionTreeData(TransactionCursor cursor, boolean removeEmpty) throws RemoteException;

    ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean emptyOnUnavailable, int limit) throws RemoteException;
}
