package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * Converts an object to a String.
 */
public interface StringConverter {
	/**
	 * @param context an object providing information about the invocation.
	 * @param o the object to convert
	 * @return the converted String
	 * @throws Exception if an error occurs
	 */
	String convert(InvocationContext context, Object o) throws Exception;
}
