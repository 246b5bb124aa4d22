package com.torrenex.server.core.demo;

import com.torrenex.data.user.User;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerAccess;

/**
 * Creates a client session for an already authenticated user. Login uses it when a demo session is
 * requested.
 */
public interface SessionFactory {
	
	ClientConnection createSession(User user, ServerAccess server);

}
