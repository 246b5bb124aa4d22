package com.torrenex.agent.config.transactions;

/**
 * Whether a call nested in a transaction starts a transaction of its own. NONE: every matching
 * call does. DEF: a call nested in a transaction of the same definition does not.
 */
public enum ReentryInhibition {
	NONE,
	DEF
}
