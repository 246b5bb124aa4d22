/*
 * ServerMain binds this interface to ConnectionRegistry, which also serves as the
 * ModificationNotifier.
 */
package com.torrenex.server.api;

import com.torrenex.data.user.User;

import java.util.Collection;

/**
 * The open client connections.
 */
public interface ActiveRegistry {

    void register(ClientConnection connection);

    void unregister(ClientConnection connection);

    Collection<ClientConnection> getConnections();

    Collection<User> getUsers();

    void clear();
}
