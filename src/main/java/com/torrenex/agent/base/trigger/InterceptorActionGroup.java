/*
 * Wraps an ActionDispatcher and keeps its enabled flag in step with this trigger's active state.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;

public class InterceptorActionGroup extends TriggerBase {

	private ActionDispatcher dispatcher;

	public InterceptorActionGroup(TriggerConfig config) throws IOException {
		super(config);
		// The string "true" for ignoreRecursiveCalls makes the dispatcher fire only for the
		// outermost call on each thread.
		boolean perThread = readFlag(config, "ignoreRecursiveCalls");
		this.dispatcher = new ActionDispatcher(getActions(), perThread);
		onEnabledChanged(isActive());
	}
	
	public InterceptorActionGroup(ActionDispatcher dispatcher) {
		this.dispatcher = dispatcher;
		setEnabled(true);
	}
	
	@Override
	protected void onEnabledChanged(boolean enabled) {
		dispatcher.setEnabled(enabled);
	}

	public ActionDispatcher getDispatcher() {
		return dispatcher;
	}
}
