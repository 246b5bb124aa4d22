package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * A callback to handle exceptions.
 */
public interface ExceptionHandler {
	/**
	 * Handle an exception.
	 *
	 * @param context an object providing information about the invocation.
	 * @param exception the exception thrown by the invocation.
	 */
	void onException(InvocationContext context, Throwable exception) throws Exception;
}
