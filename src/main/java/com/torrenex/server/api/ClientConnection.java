package com.torrenex.server.api;

import com.torrenex.data.user.User;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * The session of one logged-in client, reached over RMI.
 */
public interface ClientConnection extends Remote {

    User getUser() throws RemoteException;
}
