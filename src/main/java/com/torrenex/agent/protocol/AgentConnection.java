package com.torrenex.agent.protocol;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.io.Payload;
import com.torrenex.agent.message.CommandMessage;
import com.torrenex.agent.message.ConnectionInfo;
import com.torrenex.agent.message.Response;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The agent's side of the connection to the server's agent port. It opens two connections: the
 * PRIMARY one, on which the server sends commands and the agent answers them, and the SECONDARY
 * one, on which the agent sends the messages queued with {@link ProtocolConstants#send} (late
 * answers and its own messages).
 * <p>
 * Handshake on each connection: the agent sends the content byte 0x37, the magic number and 100
 * bytes of padding, the server answers with the content byte and the magic number; the agent sends
 * its protocol version, the server answers with the version it accepts and an empty message, or
 * with its minimum version and an error message. The server's first command is CONNECTION_INFO.
 */
public class AgentConnection {
	public static final int CONTENT_TYPE = 0x37;
	public static final int MAGIC = 0xBCC0FAFA;

	/**
	 * Fills the answer to a server command from the agent's state.
	 */
	public interface Responder {
		/**
		 * @param parameter the command's payload, also available as the context attribute "parameter"
		 */
		Response respond(Command command, Payload parameter, ConfigContext context) throws Exception;
	}

	private final String host;
	private final int port;
	private final boolean ssl;
	private final ConnectionInfo primaryInfo;
	private final ConnectionInfo secondaryInfo;
	private final Responder responder;
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(AgentLog.threadGroup, r, "torrenex-connection");
		thread.setDaemon(true);
		return thread;
	});
	private volatile Socket primary;
	private volatile Socket secondary;
	private volatile boolean closed;

	/**
	 * @param address an id that is the same for both connections of this agent
	 * @param vmName  the hierarchy path under which the server shows the VM
	 */
	public AgentConnection(String host, int port, boolean ssl, String address, String vmName, String hostName, long pid, Responder responder) {
		this.host = host;
		this.port = port;
		this.ssl = ssl;
		this.primaryInfo = new ConnectionInfo(ConfigContext.Role.PRIMARY, address, vmName, hostName, pid);
		this.secondaryInfo = new ConnectionInfo(ConfigContext.Role.SECONDARY, address, vmName, hostName, pid);
		this.responder = responder;
	}

	/**
	 * Connects to the server named by the agent's options in the background: {@code host}
	 * (localhost by default), {@code port} (the server's vmPort, 8847 by default), {@code ssl}
	 * (true for a server with vmUseSsl) and {@code name} (the VM's hierarchy path in the server,
	 * by default the main class).
	 */
	public static AgentConnection start(Map<String, String> options, Responder responder) {
		String host = options.getOrDefault("host", "localhost");
		int port = Integer.parseInt(options.getOrDefault("port", "8847"));
		boolean ssl = Boolean.parseBoolean(options.getOrDefault("ssl", "false"));
		String name = options.get("name");
		if (name == null) {
			String command = System.getProperty("sun.java.command", "");
			name = command.isEmpty() ? "unknown" : command.split(" ")[0];
		}
		String hostName;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			hostName = "localhost";
		}
		final AgentConnection connection = new AgentConnection(host, port, ssl, UUID.randomUUID().toString(), name, hostName,
				ProcessHandle.current().pid(), responder);
		connection.executor.submit(() -> {
			try {
				connection.connect();
				AgentLog.log("connected to Torrenex server " + host + ":" + port);
			} catch (Throwable t) {
				AgentLog.log("cannot connect to Torrenex server " + host + ":" + port + ": " + t);
			}
		});
		return connection;
	}

	/**
	 * Connects both connections and starts serving them.
	 *
	 * @throws IOException if a connection or its handshake fails
	 */
	public void connect() throws IOException {
		Socket primarySocket = open();
		final Channel primaryChannel = handshake(primarySocket, primaryInfo);
		primary = primarySocket;
		Socket secondarySocket;
		final Channel secondaryChannel;
		try {
			secondarySocket = open();
			secondaryChannel = handshake(secondarySocket, secondaryInfo);
		} catch (IOException e) {
			close();
			throw e;
		}
		secondary = secondarySocket;
		executor.submit(() -> servePrimary(primaryChannel));
		executor.submit(() -> serveSecondary(secondaryChannel));
	}

	public boolean isConnected() {
		return !closed && primary != null;
	}

	public void close() {
		closed = true;
		closeQuietly(primary);
		closeQuietly(secondary);
		executor.shutdownNow();
	}

	private Socket open() throws IOException {
		SocketFactory factory = ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
		return factory.createSocket(host, port);
	}

	private static final class Channel {
		final ConfigContext context;
		final DataInputStream in;
		final DataOutputStream out;

		Channel(ConfigContext context, DataInputStream in, DataOutputStream out) {
			this.context = context;
			this.in = in;
			this.out = out;
		}
	}

	private Channel handshake(Socket socket, ConnectionInfo info) throws IOException {
		try {
			DataInputStream rawIn = new DataInputStream(socket.getInputStream());
			DataOutputStream rawOut = new DataOutputStream(socket.getOutputStream());
			rawOut.writeByte(CONTENT_TYPE);
			rawOut.writeInt(MAGIC);
			rawOut.write(new byte[100]);
			rawOut.flush();
			int contentType = rawIn.readByte();
			int magic = rawIn.readInt();
			if (contentType != CONTENT_TYPE || magic != MAGIC) {
				throw new IOException("not a Torrenex server");
			}
			rawOut.writeInt(ProtocolConstants.CURRENT_VERSION);
			rawOut.flush();
			int version = rawIn.readInt();
			String message = rawIn.readUTF();
			if (!message.isEmpty()) {
				throw new IOException("refused by server: " + message);
			}
			ConfigContext context = new ConfigContext(version);
			Channel channel = new Channel(context, new DataInputStream(new DecodingInputStream(rawIn)), new DataOutputStream(new EncodingOutputStream(rawOut)));
			// the server's first command asks for the connection's role
			long id = readRequestId(channel.in);
			Command command = Command.valueOf(channel.in.readUTF());
			if (command != Command.CONNECTION_INFO) {
				throw new IOException("expected " + Command.CONNECTION_INFO + ", got " + command + " (" + id + ")");
			}
			command.createPayload().read(context, channel.in);
			info.write(context, channel.out);
			channel.out.flush();
			return channel;
		} catch (IOException | RuntimeException e) {
			closeQuietly(socket);
			throw e;
		}
	}

	/**
	 * Skips pings (id -1) and returns the next request id.
	 */
	private static long readRequestId(DataInputStream in) throws IOException {
		long id;
		do {
			id = in.readLong();
		} while (id == CommandMessage.AGENT_INITIATED);
		return id;
	}

	private void servePrimary(Channel channel) {
		try {
			while (!closed) {
				final long id = readRequestId(channel.in);
				final Command command = Command.valueOf(channel.in.readUTF());
				final Payload payload = command.createPayload();
				payload.read(channel.context, channel.in);
				channel.context.setAttribute("parameter", payload);
				if (command.expectsResponse()) {
					new Response().write(channel.context, channel.out);
					channel.out.flush();
					executor.submit(() -> {
						Response response = respond(command, payload, channel.context);
						if (response != null) {
							ProtocolConstants.getInstance().send(command, null, response, id, 10000);
						}
					});
				} else {
					Response response = respond(command, payload, channel.context);
					if (response == null) {
						throw new IOException("no answer to " + command);
					}
					response.write(channel.context, channel.out);
					channel.out.flush();
				}
			}
		} catch (EOFException e) {
			if (!closed) {
				AgentLog.log("connection to server closed");
			}
		} catch (Throwable t) {
			if (!closed) {
				ProtocolConstants.logError("connection to server failed", t, true);
			}
		} finally {
			close();
		}
	}

	private Response respond(Command command, Payload payload, ConfigContext context) {
		try {
			Response response = responder != null ? responder.respond(command, payload, context) : null;
			return response != null ? response : command.createResponse();
		} catch (Throwable t) {
			ProtocolConstants.logError("cannot answer " + command, t, true);
			return null;
		}
	}

	private void serveSecondary(Channel channel) {
		try {
			while (!closed) {
				CommandMessage message = ProtocolConstants.getInstance().takeOutgoing(1000);
				if (message != null) {
					message.write(channel.context, channel.out);
					channel.out.flush();
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Throwable t) {
			if (!closed) {
				ProtocolConstants.logError("sending to server failed", t, true);
			}
		} finally {
			close();
		}
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
	}
}
