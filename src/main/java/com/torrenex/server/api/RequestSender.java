/*
 * The two send overloads return the agent's Response to the caller. The callback overload and
 * sendAsync deliver the answer through a ProfilerConfig.Callback instead. sendAsync and sendAll
 * declare no IOException, so their failures cannot reach the caller as checked exceptions.
 */
package com.torrenex.server.api;

import com.torrenex.agent.io.Payload;
import com.torrenex.agent.message.Response;
import com.torrenex.agent.protocol.Command;
import com.torrenex.connection.ProfilerConfig;
import com.torrenex.connection.Request;

import java.io.IOException;
import java.util.Collection;

/**
 * Sends commands to one connected agent.
 */
public interface RequestSender {

	Response send(Command command) throws IOException;

	Response send(Command command, Payload payload) throws IOException;

	/**
	 * Unlike sendAsync, this overload declares IOException, so a send failure surfaces to the
	 * caller.
	 */
	void send(Command command, Payload payload, ProfilerConfig.Callback<?> callback) throws IOException;

	/**
	 * Sends the requests one after another in the background.
	 */
	void sendAll(Collection<Request> requests);

	<T extends Response> void sendAsync(Command command, Payload payload, ProfilerConfig.Callback<T> callback);
}
