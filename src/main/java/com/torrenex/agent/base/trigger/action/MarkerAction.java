/*
 * Adds a marker with the configured description through ProfilerController, optionally dashed and
 * with a custom color.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * marker action
 */
public class MarkerAction extends Action {

	private String description;

	private Integer color;

	private boolean dashed;

	public MarkerAction(TriggerConfig actionConfig) {
		description = actionConfig.getString("description");
		// color stays null unless useCustomColor is true; then customColor is read, with 0 as its
		// default.
		if (actionConfig.getBoolean("useCustomColor", false))
			color = actionConfig.getInt("customColor", 0);
		dashed = actionConfig.getBoolean("dashed", false);
	}

	public void execute() {
		ProfilerController.addStyledMarker(description, color, dashed);
	}
}
