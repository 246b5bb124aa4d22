package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * Checks a String.
 */
public interface StringCheck {
	/**
	 * @param context an object providing information about the invocation.
	 * @param string the String that should be checked
	 * @return the result of the check
	 */
	boolean accepts(InvocationContext context, String string) throws Exception;
}
