package com.torrenex.agent.io;

import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The parameters of a command that the server sends to an agent. This base class carries none;
 * the agent makes the payload it has read available to the response as the context attribute
 * "parameter".
 */
public class Payload {

	public void write(ConfigContext context, DataOutputStream dos) throws IOException {
	}

	public void read(ConfigContext context, DataInputStream dis) throws IOException {
	}
}
