/*
 * Reads the threadStatus integer from the config once and passes it to ProfilerAgent.setAgentFlags
 * on each execute; runsImmediately returns true.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * thread status action
 */
public class ThreadStatusAction extends Action {
	private int threadStatus;

	public ThreadStatusAction(TriggerConfig actionConfig) {
		threadStatus = actionConfig.getInt("threadStatus");
	}

	public void execute() {
		ProfilerAgent.setAgentFlags(threadStatus);
	}

	public boolean runsImmediately() {
		return true;
	}
}
