/*
 * Lists the kinds of trigger action. toString returns the readable label, so EMAIL prints as
 * "E-mail", while name() still gives the constant.
 */
package com.torrenex.data.config.triggers.actions;

/**
 * The kinds of trigger actions.
 */
public enum ActionType {
	LOG("Log"),
	DASHBOARD_ALERT("Dashboard alert"),
	INBOX("Inbox item"),
	EMAIL("E-mail"),
	HEAP_DUMP("Heap dump"),
	THREAD_DUMP("Thread dump"),
	RECORD_DATA("Record data");

	private final String verbose;

	ActionType(String verbose) {
		this.verbose = verbose;
	}

	@Override
	public String toString() {
		return verbose;
	}
}
