/*
 * Does nothing when executed and reports runsImmediately as true.
 */
package com.torrenex.agent.base.trigger.action;

/**
 * 
 * no-op action
 */
public class NoopAction extends Action {
	public NoopAction() {
	}

	public void execute() {
	}

	public boolean runsImmediately() {
		return true;
	}
}
