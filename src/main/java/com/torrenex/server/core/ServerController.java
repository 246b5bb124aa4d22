package com.torrenex.server.core;

import com.torrenex.server.api.ServerSession;

/**
 * Controls server shutdown, reports whether shutdown is in progress and exposes the server
 * session.
 */
public interface ServerController {
	
	void shutdown();
	
	boolean isShuttingDown();
	
	ServerSession getServer();

}
