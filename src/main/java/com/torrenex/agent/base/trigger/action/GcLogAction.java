/*
 * Calls ProfilerController.stopOfflineSession when executed and reads no configuration.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;

public class GcLogAction extends Action {

	public GcLogAction() {
	}

	public void execute() {
		ProfilerController.stopOfflineSession();
	}
}
