package com.torrenex.agent.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * The state of one agent connection as the messages see it while they are read or written: the
 * agreed protocol version and named attributes (for example "hostName", "hostPort" or the
 * "parameter" of the current command).
 */
public class ConfigContext extends ProtocolContext {
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private volatile boolean completed;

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
}
