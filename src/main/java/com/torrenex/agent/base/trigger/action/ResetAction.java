/*
 * Calls ProfilerController.resetSession when executed and reads no configuration.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;

/**
 * 
 * reset action
 */
public class ResetAction extends Action {

	public ResetAction() {
	}

	public void execute() {
		ProfilerController.resetSession();
	}
}
