package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * A callback to associate a human-readable name to an object.
 */
public interface ValueDescriber {
	/**
	 * @param context an object providing information about the invocation.
	 * @param o an Object from which a name should be derived.
	 * @return a descriptive String.
	 */
	String describe(InvocationContext context, Object o) throws Exception;
}
