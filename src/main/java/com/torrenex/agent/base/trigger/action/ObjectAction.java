/*
 * Executing passes the name and the descriptions, object type and value type held in
 * ObjectValueAction's hints to ProfilerController.stopMethodTracking.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * object action
 */
public class ObjectAction extends ObjectValueAction {
	public ObjectAction(TriggerConfig actionConfig) {
		super(actionConfig);
	}

	public void execute() {
		ProfilerController.stopMethodTracking(name, hints.getDescriptions(), hints.getObjectType(), hints.getValueType());
	}
}
