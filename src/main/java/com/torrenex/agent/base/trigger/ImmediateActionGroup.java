package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;

/**
 * Runs its actions once at construction time unless deferred.
 */
public class ImmediateActionGroup extends TriggerBase {

	/**
	 * @param deferred if true, the actions are not run at construction time
	 */
	public ImmediateActionGroup(TriggerConfig config, boolean deferred) throws IOException {
		super(config);
		// Actions run here at most once; onEnabledChanged does nothing, so enabling the trigger
		// later never runs them.
		if (!deferred) {
			if (isActive()) {
				TriggerManager.runActionsNormally(getActions());
			}
		}
	}

	@Override
	protected void onEnabledChanged(boolean enabled) {
		
	}
}
