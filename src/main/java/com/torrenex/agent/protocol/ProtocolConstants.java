package com.torrenex.agent.protocol;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.message.CommandMessage;
import com.torrenex.agent.message.Response;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The protocol's version numbers, and on the agent's side the queue of messages that go to the
 * server on the agent's secondary connection ({@link AgentConnection} writes them).
 */
public class ProtocolConstants {
	/**
	 * The version this build speaks.
	 */
	public static final int CURRENT_VERSION = ProtocolVersion.V5.getVersion();
	/**
	 * The lowest version the server accepts from an agent.
	 */
	public static final int MIN_PROTOCOL_VERSION = ProtocolVersion.V1.getVersion();

	private static final int QUEUE_CAPACITY = 1000;

	private static final ProtocolConstants instance = new ProtocolConstants();

	private final BlockingQueue<CommandMessage> outgoing = new ArrayBlockingQueue<CommandMessage>(QUEUE_CAPACITY);

	private ProtocolConstants() {
	}

	public static ProtocolConstants getInstance() {
		return instance;
	}

	/**
	 * Queues a message for the server. Without a connection, or with a full queue, the message is
	 * dropped.
	 *
	 * @param properties    sent along with the message, may be null
	 * @param requestId     the id of the command this message answers, null for a message the
	 *                      agent sends on its own
	 * @param timeoutMillis how long to wait for room in the queue, 0 for not at all
	 * @return whether the message was queued
	 */
	public boolean send(Command command, Properties properties, Response message, Long requestId, long timeoutMillis) {
		CommandMessage commandMessage = new CommandMessage(requestId == null ? CommandMessage.AGENT_INITIATED : requestId, command, properties, message);
		try {
			return timeoutMillis > 0 ? outgoing.offer(commandMessage, timeoutMillis, TimeUnit.MILLISECONDS) : outgoing.offer(commandMessage);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * @return the next queued message, null if none arrives within the timeout
	 */
	CommandMessage takeOutgoing(long timeoutMillis) throws InterruptedException {
		return outgoing.poll(timeoutMillis, TimeUnit.MILLISECONDS);
	}

	/**
	 * Writes an error of the agent to the agent's log.
	 *
	 * @param stackTrace whether the stack trace is written as well
	 */
	public static void logError(String message, Throwable t, boolean stackTrace) {
		AgentLog.log(message + ": " + t);
		if (stackTrace) {
			AgentLog.error(t);
		}
	}
}
