package com.torrenex.data.transactions;

/**
 * How a requested time selects a stored slot: exactly its slot, the slot that includes it, or
 * the nearest slot.
 */
public enum TimeRequirement {
	START_TIME, INCLUDED, NEAREST_START_TIME
}
