package com.torrenex.connection;

import com.torrenex.agent.protocol.Command;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolConstants;
import com.torrenex.agent.message.CommandMessage;
import com.torrenex.agent.message.ConnectionInfo;
import com.torrenex.agent.message.Response;
import com.torrenex.agent.io.Payload;
import com.torrenex.agent.protocol.DecodingInputStream;
import com.torrenex.agent.protocol.EncodingOutputStream;
import com.torrenex.server.api.RequestSender;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One connection to an agent; all writes and the reads they trigger run under one lock, so
 * requests never interleave on the wire.
 */
public class ProfilerConfig implements RequestSender {

	public static abstract class Callback<T extends Response> {

		public abstract void onResult(T response);

		public void onError(Throwable throwable) {
		}

	}

	public interface RequestHandler {

		void handle(Command command, long id, Response request, Properties properties);

	}

	public interface CloseListener {

		void closed();

	}

	private static final Logger LOG = LoggerFactory.getLogger(ProfilerConfig.class);

	private ConnectionPool pool;
	private volatile Socket socket;
	private InetSocketAddress remoteAddress;
	private DataInputStream input;
	private DataOutputStream output;
	private ConfigContext protocol;
	private long nextId = 1;
	/**
	 * Keyed by request id; filled in by doSend and emptied by dispatch, which may run on another
	 * thread.
	 */
	private final Map<Long, Callback<?>> pendingCallbacks = Collections.synchronizedMap(new HashMap<Long, Callback<?>>());
	private volatile RequestHandler requestHandler;
	private volatile CloseListener closeListener;

	private ConnectionInfo info;

	private final ReentrantLock lock = new ReentrantLock();

	public ProfilerConfig(ConnectionPool pool, Socket socket) {
		this.pool = pool;
		this.socket = socket;
		this.remoteAddress = (InetSocketAddress) socket.getRemoteSocketAddress();
	}

	public void setRequestHandler(RequestHandler requestHandler) {
		this.requestHandler = requestHandler;
	}

	public void setCloseListener(CloseListener closeListener) {
		this.closeListener = closeListener;
	}

	/**
	 * The listener runs before the socket is closed. Only PRIMARY connections go back to the pool,
	 * and only once handshake has stored info.
	 */
	public void close() {
		if (closeListener != null) {
			closeListener.closed();
		}

		try {
			Socket closeSocket = socket;
			if (closeSocket != null) {
				closeSocket.close();
			}
		} catch (Throwable e) {
		}
		socket = null;
		if (info != null) {
			if (info.getRole() == ConfigContext.Role.PRIMARY) {
				pool.release(info.getAddress(), this);
			}
		}
	}

	@Override
	public Response send(Command command) throws IOException {
		return send(command, null);
	}

	@Override
	public Response send(Command command, Payload payload) throws IOException {
		return doSend(command, payload, null);
	}

	@Override
	public void send(Command command, Payload payload, Callback<?> callback) throws IOException {
		doSend(command, payload, callback);
	}

	/**
	 * Commands the negotiated protocol does not support send nothing and return the unfilled
	 * response. When a response is expected, the callback is registered under the id before
	 * writing, so dispatch can find it as soon as a reply arrives. Otherwise onResult runs here,
	 * outside the lock.
	 */
	private <T extends Response> T doSend(Command command, Payload payload, Callback<T> callback) throws IOException {
		Response response = command.expectsResponse() ? new Response() : command.createResponse();
		lock.lock();
		try {
			if (!isConnected()) {
				// Thrown before the inner try, so the callback's onError is called here for an
				// already closed connection.
				IOException closed = new IOException("connection closed");
				if (callback != null) {
					callback.onError(closed);
				}
				throw closed;
			}
			try {
				if (protocol.supports(command.getProtocol())) {
					if (callback != null && command.expectsResponse()) {
						pendingCallbacks.put(nextId, callback);
					}
					output.writeLong(nextId++);
					output.writeUTF(command.name());
					if (payload == null) {
						payload = command.createPayload();
					}
					payload.write(protocol, output);
					output.flush();
					response.setTimestamp(System.currentTimeMillis());
					response.read(protocol, input);
					if (protocol.isBroken()) {
						close();
					}
				}
			} catch (RuntimeException | Error | IOException e) {
				close();
				if (callback != null) {
					callback.onError(e);
				}
				throw e;
			}
		} finally {
			lock.unlock();
		}
		if (callback != null && !command.expectsResponse()) {
			((Callback) callback).onResult(response);
		}
		return (T) response;
	}

	@Override
	public void sendAll(final Collection<Request> requests) {
		// Requests run one after another on a pool thread. A failure is swallowed and the
		// remaining requests are still tried.
		ConnectionPool.executor().submit(new Runnable() {

			@Override
			public void run() {
				for (Request request : requests) {
					try {
						doSend(request.getCommand(), request.getPayload(), request.getCallback());
					} catch (Throwable e) {
					}
				}
			}
		});
	}

	@Override
	public <T extends Response> void sendAsync(final Command command, final Payload payload, final Callback<T> callback) {
		ConnectionPool.executor().submit(new Runnable() {

			@Override
			public void run() {
				try {
					doSend(command, payload, callback);
				} catch (Throwable e) {
				}
			}
		});
	}

	/**
	 * Returns null if no result arrives within the timeout.
	 */
	public Response sendAndWait(Command command, Payload payload, int timeoutValue, TimeUnit unit) throws InterruptedException {
		final BlockingQueue<Response> queue = new ArrayBlockingQueue<>(1);
		sendAsync(command, payload, new Callback<Response>() {

			@Override
			public void onResult(Response response) {
				queue.add(response);
			}
		});
		return queue.poll(timeoutValue, unit);
	}

	public void dispatch(CommandMessage message) {
		// Id -1 marks a message the agent started itself, not a reply. Request ids start at 1, so
		// they never take this value.
		if (message.getId() == -1) {
			if (requestHandler != null && message.getResponse() != null) {
				requestHandler.handle(message.getCommand(), message.getId(), message.getResponse(), message.getProperties());
			}
		} else {
			Callback callback = pendingCallbacks.remove(message.getId());
			if (callback != null) {
				callback.onResult(message.getResponse());
			}
		}
	}

	/**
	 * Both sides exchange the content type byte and the magic number. The agent then sends its
	 * protocol version, and the reply carries the accepted version with an empty message, or the
	 * minimum version with an error text.
	 */
	public void handshake() throws IOException {
		lock.lock();
		try {
			DataInputStream rawIn = null;
			DataOutputStream rawOut = null;
			try {
				rawIn = new DataInputStream(socket.getInputStream());
				rawOut = new DataOutputStream(socket.getOutputStream());
				byte contentType = rawIn.readByte();
				if (contentType != 0x37) {
					if (contentType == 0x16) {
						// 0x16 is the TLS handshake record type
						rawOut.write(new byte[100]);
						throw new IOException("wrong content type, agent tries to connect with SSL");
					} else {
						throw new IOException("wrong content type " + contentType);
					}
				}
				int magic = rawIn.readInt();
				if (magic != 0xBCC0FAFA) {
					throw new IOException("wrong magic number " + magic);
				}
				rawIn.skipBytes(100);
				rawOut.writeByte(0x37);
				rawOut.writeInt(0xBCC0FAFA);
				rawOut.flush();
				int protocolVersion = rawIn.readInt();
				if (protocolVersion < ProtocolConstants.MIN_PROTOCOL_VERSION) {
					String message = "minimum protocol version error: " + protocolVersion + ", " + ProtocolConstants.MIN_PROTOCOL_VERSION;
					rawOut.writeInt(ProtocolConstants.MIN_PROTOCOL_VERSION);
					rawOut.writeUTF(message);
					rawOut.flush();
					throw new IOException(message);
				} else {
					rawOut.writeInt(protocolVersion);
					rawOut.writeUTF("");
					rawOut.flush();
				}
				protocol = new ConfigContext(protocolVersion);
				protocol.put("hostName", remoteAddress.getHostName());
				protocol.put("hostPort", remoteAddress.getPort());
				input = new DataInputStream(new DecodingInputStream(rawIn));
				output = new DataOutputStream(new EncodingOutputStream(rawOut));
			} finally {
				// Output is set only after every step succeeded, so any earlier failure closes the
				// socket.
				if (output == null) {
					close();
				}
			}
			// Holding the lock here is fine because ReentrantLock lets send take it again on the
			// same thread.
			info = (ConnectionInfo) send(Command.CONNECTION_INFO);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Reads the next message the agent sends on a SECONDARY connection.
	 */
	public CommandMessage readMessage() throws IOException {
		CommandMessage message = new CommandMessage();
		message.read(protocol, input);
		if (protocol.isBroken()) {
			close();
		}
		return message;
	}

	public InetSocketAddress getRemoteAddress() {
		return remoteAddress;
	}

	public ConnectionInfo getInfo() {
		return info;
	}

	public boolean isConnected() {
		// Read once because close can set the field to null from another thread.
		Socket s = socket;
		return s != null && s.isConnected();
	}

	public boolean ping(long timeout, TimeUnit unit) throws TimeoutException {
		try {
			// A send in progress can hold the lock; failing to get it within the timeout, or being
			// interrupted, is reported as a TimeoutException.
			if (lock.tryLock(timeout, unit)) {
				try {
					output.writeLong(-1);
					output.flush();
					return true;
				} catch (Throwable t) {
					System.out.println("closed by ping");
					close();
				} finally {
					lock.unlock();
				}
				return false;
			} else {
				throw new TimeoutException();
			}
		} catch (InterruptedException e) {
			LOG.error("interrupted during ping", e);
			throw new TimeoutException();
		}
	}

}
