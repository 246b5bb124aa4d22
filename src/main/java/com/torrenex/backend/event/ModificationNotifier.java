package com.torrenex.backend.event;

import com.torrenex.data.user.User;
import com.torrenex.server.api.ClientConnection;

/**
 * Pushes modifications to the client connections of a user (all users for null).
 */
public interface ModificationNotifier {

    void broadcastModification(User changedUser, Modification modification);

    void notifyListeners(User changedUser, Modification modification, ClientConnection excludedConnection);
}
