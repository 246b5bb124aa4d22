package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * A callback for an intercepted method that yields a long value.
 */
public interface LongInterceptor {
	/**
	 * Intercept the target method, with the arguments passed separately.
	 *
	 * @param context an object providing information about the invocation.
	 * @param c the class of the intercepted method.
	 * @param this0 the instance on which the intercepted method is invoked.
	 * @return the computed value.
	 */
	long intercept(InvocationContext context, Class c, Object this0, Object argument0, Object argument1, Object argument2, Object argument3, Object argument4) throws Exception;

	/**
	 * Intercept the target method, with the arguments passed as an array.
	 *
	 * @param context an object providing information about the invocation.
	 * @param c the class of the intercepted method.
	 * @param this0 the instance on which the intercepted method is invoked.
	 * @param values the argument values.
	 * @return the computed value.
	 */
	long intercept(InvocationContext context, Class c, Object this0, Object[] values) throws Exception;
}
