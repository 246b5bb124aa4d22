package com.torrenex.agent.config.transactions;

/**
 * From which policy outcome on a transaction's call stack is sampled: NONE, SLOW (slow, very slow
 * or overdue), VERY_SLOW (very slow or overdue) or OVERDUE (overdue only).
 */
public enum SamplingThreshold {
	NONE,
	SLOW,
	VERY_SLOW,
	OVERDUE
}
