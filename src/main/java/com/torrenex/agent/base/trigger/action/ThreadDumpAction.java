/*
 * Calls ProfilerAgent.initNative() when executed, reports runsImmediately as true, and reads no
 * configuration.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerAgent;

public class ThreadDumpAction extends Action {

	public ThreadDumpAction() {
	}

	public void execute() {
		ProfilerAgent.initNative();
	}

	public boolean runsImmediately() {
		return true;
	}
}
