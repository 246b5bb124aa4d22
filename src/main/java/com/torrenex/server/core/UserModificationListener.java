package com.torrenex.server.core;

import com.torrenex.backend.event.Modification;
import com.torrenex.data.user.User;

import java.rmi.RemoteException;

/**
 * A client connection that receives the modifications concerning its user.
 */
public interface UserModificationListener {

    User getUser() throws RemoteException;

    void onModification(Modification modification) throws RemoteException;
}
