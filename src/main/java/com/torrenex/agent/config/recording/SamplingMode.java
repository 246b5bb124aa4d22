/*
 * Two sampling modes whose toString returns the descriptive text rather than name();
 * SamplingOptions serializes name(), not this text.
 */
package com.torrenex.agent.config.recording;

public enum SamplingMode {
	INCLUSIVE("Inclusive mode, record only the specified packages"),
	EXCLUSIVE("Exclusive mode, record all but the specified packages");
	
	private String verbose;
	
	SamplingMode(String verbose) {
		this.verbose = verbose;
	}
	
	@Override
	public String toString() {
		return verbose;
	}
}
