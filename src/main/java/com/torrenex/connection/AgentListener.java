package com.torrenex.connection;

import com.torrenex.agent.message.CommandMessage;
import com.torrenex.agent.message.ConnectionInfo;
import com.torrenex.agent.protocol.ConfigContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.net.ServerSocketFactory;
import javax.net.ssl.SSLContext;
import java.io.EOFException;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Accepts agent connections on the server's vmPort (TLS when vmUseSsl). Each accepted socket gets
 * a {@link ProfilerConfig} and its handshake. A PRIMARY connection is added to the pool and
 * announced to the {@link ConnectionListener}; from a SECONDARY connection the agent's messages
 * are read and dispatched to the PRIMARY connection of the same agent.
 */
public class AgentListener {
	private static final Logger LOG = LoggerFactory.getLogger(AgentListener.class);

	/**
	 * Learns about connected and disconnected agents.
	 */
	public interface ConnectionListener {
		/**
		 * Called when an agent's PRIMARY connection has completed its handshake.
		 */
		void connected(ProfilerConfig connection);

		void disconnected(ProfilerConfig connection);
	}

	private final int port;
	private final ServerSocketFactory socketFactory;
	private final ConnectionPool pool;
	private final ConnectionListener listener;
	private final ProfilerConfig.RequestHandler requestHandler;
	private final AtomicInteger threadCount = new AtomicInteger();
	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "agent-connection-" + threadCount.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	});
	private volatile ServerSocket serverSocket;

	/**
	 * @param sslContext     the TLS context for vmUseSsl, null for plain connections
	 * @param requestHandler receives the messages that agents send on their own, may be null
	 */
	public AgentListener(int port, SSLContext sslContext, ConnectionPool pool, ConnectionListener listener, ProfilerConfig.RequestHandler requestHandler) {
		this.port = port;
		this.socketFactory = sslContext != null ? sslContext.getServerSocketFactory() : ServerSocketFactory.getDefault();
		this.pool = pool;
		this.listener = listener;
		this.requestHandler = requestHandler;
	}

	/**
	 * Binds the port and starts accepting.
	 */
	public void start() throws IOException {
		serverSocket = socketFactory.createServerSocket(port);
		LOG.info("Listening for agents on port " + getLocalPort());
		executor.submit(this::accept);
	}

	public int getLocalPort() {
		ServerSocket socket = serverSocket;
		return socket != null ? socket.getLocalPort() : -1;
	}

	public void stop() {
		ServerSocket socket = serverSocket;
		serverSocket = null;
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException ignored) {
			}
		}
		for (ProfilerConfig connection : pool.getConnections()) {
			connection.close();
		}
		executor.shutdownNow();
	}

	private void accept() {
		ServerSocket socket;
		while ((socket = serverSocket) != null) {
			try {
				Socket accepted = socket.accept();
				executor.submit(() -> serve(accepted));
			} catch (SocketException e) {
				if (serverSocket != null) {
					LOG.error("agent listener failed", e);
				}
				return;
			} catch (Throwable t) {
				LOG.error("cannot accept agent connection", t);
			}
		}
	}

	private void serve(Socket socket) {
		final ProfilerConfig connection = new ProfilerConfig(pool, socket);
		try {
			connection.handshake();
		} catch (Throwable t) {
			LOG.warn("agent connection from " + socket.getRemoteSocketAddress() + " refused: " + t.getMessage());
			connection.close();
			return;
		}
		ConnectionInfo info = connection.getInfo();
		if (info.getRole() == ConfigContext.Role.PRIMARY) {
			connection.setRequestHandler(requestHandler);
			AtomicBoolean closed = new AtomicBoolean();
			connection.setCloseListener(() -> {
				if (closed.compareAndSet(false, true)) {
					listener.disconnected(connection);
				}
			});
			pool.register(info.getAddress(), connection);
			LOG.info("agent connected: " + info);
			listener.connected(connection);
		} else {
			readMessages(connection, info);
		}
	}

	private void readMessages(ProfilerConfig connection, ConnectionInfo info) {
		try {
			while (connection.isConnected()) {
				CommandMessage message = connection.readMessage();
				ProfilerConfig primary = pool.get(info.getAddress());
				if (primary != null) {
					primary.dispatch(message);
				}
			}
		} catch (EOFException | SocketException e) {
			// the agent has gone
		} catch (Throwable t) {
			LOG.warn("cannot read message of agent " + info.getAddress(), t);
		} finally {
			connection.close();
			ProfilerConfig primary = pool.get(info.getAddress());
			if (primary != null) {
				primary.close();
			}
		}
	}
}
