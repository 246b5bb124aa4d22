/*
 * Turns profiling on when the trigger is active, and asks for its actions to be added flat.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;

/**
 * Turns profiling on when the trigger is active.
 */
public class ProfilingToggle extends TriggerBase {

	public ProfilingToggle(TriggerConfig config) throws IOException {
		super(config);
		onEnabledChanged(isActive());
	}
	
	@Override
	protected void onEnabledChanged(boolean enabled) {
		// Checks isActive rather than the argument, and never switches profiling off.
		if (isActive()) {
			ProfilerAgent.setProfiling(true);
		}
	}

	@Override
	protected boolean isPersistent() {
		return true;
	}	
}
