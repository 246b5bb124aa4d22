package com.torrenex.server.api;

import java.rmi.Remote;

/**
 * The server object that clients reach over RMI.
 */
public interface ServerSession extends Remote {
}
