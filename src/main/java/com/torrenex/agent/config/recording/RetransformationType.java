package com.torrenex.agent.config.recording;

/**
 * When the agent retransforms classes that were loaded before the recording settings arrived.
 */
public enum RetransformationType {
	ALWAYS("Always retransform");

	private final String verbose;

	RetransformationType(String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
