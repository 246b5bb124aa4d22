package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * A callback to handle a value.
 */
public interface ValueHandler {
	/**
	 * Handle an object.
	 *
	 * @param context an object providing information about the invocation.
	 * @param value the value
	 */
	void onValue(InvocationContext context, Object value) throws Exception;
}
