package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * A callback that provides a description for the intercepted method.
 */
@ApiMarker
public interface MethodDescriber {
	/**
	 * @param context an object providing information about the invocation.
	 * @param c the class of the intercepted method.
	 * @param this0 the instance on which the intercepted method is invoked.
	 * @param values the argument values.
	 * @return the description
	 */
	String describe(InvocationContext context, Class<?> c, Object this0, Object[] values) throws Exception;
}
