/*
 * Executing passes the name read by NamedAction to ProfilerController.stopTracking.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * name action
 */
public class NameAction extends NamedAction {

	public NameAction(TriggerConfig actionConfig) {
		super(actionConfig);
	}

	public void execute() {
		ProfilerController.stopTracking(name);
	}
}
