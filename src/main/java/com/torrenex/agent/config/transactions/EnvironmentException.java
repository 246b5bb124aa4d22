package com.torrenex.agent.config.transactions;

/**
 * A naming element could not take its part of a transaction name from the environment of the
 * call (for example a regex group that the matcher does not have).
 */
public class EnvironmentException extends Exception {
	public EnvironmentException(String message) {
		super(message);
	}
}
