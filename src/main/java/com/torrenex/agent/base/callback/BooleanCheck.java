package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * Checks an object.
 */
public interface BooleanCheck {
	/**
	 * @param context an object providing information about the invocation.
	 * @param o the object to check
	 * @return the result of the check
	 */
	boolean check(InvocationContext context, Object o) throws Exception;
}
