package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * Provides a name for an object.
 */
public interface ObjectNamer {
	/**
	 * @param context an object providing information about the invocation.
	 * @param o the object to name
	 * @return the name
	 */
	String nameOf(InvocationContext context, Object o) throws Exception;
}
