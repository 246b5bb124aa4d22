package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * An action that is run for an invocation.
 */
public interface Action {
	/**
	 * Execute the action.
	 * @param context an object providing information about the invocation.
	 */
	void run(InvocationContext context) throws Exception;
}
