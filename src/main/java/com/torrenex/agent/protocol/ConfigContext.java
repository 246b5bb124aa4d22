package com.torrenex.agent.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one agent connection as the messages see it while they are read or written: the
 * agreed protocol version and named attributes (for example "hostName", "hostPort" or the
 * "parameter" of the current command).
 */
public class ConfigContext extends ProtocolContext {
	/**
	 * The role of an agent connection: the server sends its commands on the PRIMARY connection
	 * and reads the agent's later answers and own messages from the SECONDARY one.
	 */
	public enum Role {
		PRIMARY,
		SECONDARY
	}

	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private volatile boolean completed;
	private volatile boolean broken;

	public ConfigContext(int version) {
		super(version);
	}

	public synchronized Object getAttribute(String name) {
		return attributes.get(name);
	}

	public synchronized void setAttribute(String name, Object value) {
		if (value == null) {
			attributes.remove(name);
		} else {
			attributes.put(name, value);
		}
	}

	public void put(String name, Object value) {
		setAttribute(name, value);
	}

	public boolean isCompleted() {
		return completed;
	}

	public void setCompleted(boolean completed) {
		this.completed = completed;
	}

	/**
	 * @return whether a message was read only in part, so that the stream can not be used any more
	 */
	public boolean isBroken() {
		return broken;
	}

	public void setBroken(boolean broken) {
		this.broken = broken;
	}
}
