package com.torrenex.agent.message;

import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A message on an agent's secondary connection: the late answer to the command with the given id,
 * or, with id -1, a message that the agent sends on its own. Stream form: the id, the command's
 * name, the properties (count, then key and value), then the message.
 */
public class CommandMessage {
	public static final long AGENT_INITIATED = -1;

	private long id;
	private Command command;
	private Properties properties;
	private Response response;

	public CommandMessage() {
	}

	public CommandMessage(long id, Command command, Properties properties, Response response) {
		this.id = id;
		this.command = command;
		this.properties = properties;
		this.response = response;
	}

	public long getId() {
		return id;
	}

	public Command getCommand() {
		return command;
	}

	public Properties getProperties() {
		return properties;
	}

	public Response getResponse() {
		return response;
	}

	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		id = dis.readLong();
		String name = dis.readUTF();
		try {
			command = Command.valueOf(name);
		} catch (IllegalArgumentException e) {
			throw new IOException("unknown command " + name);
		}
		properties = new Properties();
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			String key = dis.readUTF();
			properties.setProperty(key, dis.readUTF());
		}
		response = command.createResponse();
		response.setTimestamp(System.currentTimeMillis());
		response.read(config, dis);
	}

	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		dos.writeLong(id);
		dos.writeUTF(command.name());
		if (properties == null) {
			dos.writeInt(0);
		} else {
			dos.writeInt(properties.size());
			for (String key : properties.stringPropertyNames()) {
				dos.writeUTF(key);
				dos.writeUTF(properties.getProperty(key));
			}
		}
		response.write(config, dos);
	}

	@Override
	public String toString() {
		return "CommandMessage{id=" + id + ", command=" + command + ", response=" + response + '}';
	}
}
