/*
 * Base for actions that work through an ActionDispatcher.Callback rather than execute(). execute
 * is empty, runsImmediately returns true, and getCallback exposes the callback.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.ActionDispatcher;

/**
 * 
 * target action
 */
public abstract class TargetAction extends Action {
	private ActionDispatcher.Callback callback;

	protected TargetAction(ActionDispatcher.Callback callback) {
		this.callback = callback;
	}

	public void execute() {
	}

	public ActionDispatcher.Callback getCallback() {
		return callback;
	}

	public boolean runsImmediately() {
		return true;
	}
}
