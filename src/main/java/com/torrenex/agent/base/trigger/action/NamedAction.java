/*
 * Base for actions that carry a name from the config; the name is empty when the attribute is
 * absent.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * named action
 */
public abstract class NamedAction extends Action {

	protected String name;

	public NamedAction(TriggerConfig actionConfig) {
		name = actionConfig.getString("name", "");
	}
}
