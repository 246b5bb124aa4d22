package com.torrenex.agent.config.recording;

/**
 * What sampling does with the frames of a filtered package: COMPACT keeps only the first frame of
 * a run of filtered frames, IGNORE drops them.
 */
public enum FilterType {
	COMPACT("Compact"),
	IGNORE("Ignore");

	private final String verbose;

	FilterType(String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
