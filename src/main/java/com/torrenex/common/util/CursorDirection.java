package com.torrenex.common.util;

public enum CursorDirection {
	CURRENT(0), NEXT(1), PREVIOUS(-1);

	private final int offset;

	CursorDirection(int offset) {
		this.offset = offset;
	}

	/**
	 * The step in time order: +1 for NEXT, -1 for PREVIOUS.
	 */
	public int getOffset() {
		return offset;
	}
}
