package com.torrenex.connection;

import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.io.Payload;

/**
 * Holds one command for sendAll. A null payload lets the command create its own, and a null
 * callback gets no result.
 */
public class Request {

	private final Command command;
	private final Payload payload;
	private final ProfilerConfig.Callback<?> callback;

	public Request(Command command, Payload payload, ProfilerConfig.Callback<?> callback) {
		super();
		this.command = command;
		this.payload = payload;
		this.callback = callback;
	}

	Command getCommand() {
		return command;
	}

	Payload getPayload() {
		return payload;
	}

	ProfilerConfig.Callback<?> getCallback() {
		return callback;
	}

}
