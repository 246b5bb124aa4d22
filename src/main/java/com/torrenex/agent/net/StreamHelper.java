package com.torrenex.agent.net;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Network helpers of the agent.
 */
public class StreamHelper {

	private StreamHelper() {
	}

	/**
	 * A port that is free on this host at the time of the call, 0 if none can be had.
	 */
	public static int findFreePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			return 0;
		}
	}
}
