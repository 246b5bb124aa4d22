package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * A callback to handle the method arguments.
 */
@ApiMarker
public interface ArgsHandler {
	/**
	 * Handle arguments.
	 *
	 * @param context an object providing information about the invocation.
	 * @param this0 the instance on which the intercepted method is invoked.
	 * @param values array of the method arguments.
	 */
	void handle(InvocationContext context, Object this0, Object[] values) throws Exception;
}
