/*
 * Lets a probe report whether it is active, expose its services, and handle failures.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.ProfilerServices;

public interface ProbeCallback {
	boolean isActive();
	
	ProfilerServices getOptions();
	
	void handleFailure(Throwable throwable) throws Throwable;
}
