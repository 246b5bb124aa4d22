package com.torrenex.agent.base.callback;

import com.torrenex.agent.base.instrument.runtime.InvocationContext;

/**
 * Supplies a long value for an invocation.
 */
public interface ValueSupplier {
	/**
	 * @param context an object providing information about the invocation.
	 * @return the supplied value
	 */
	long get(InvocationContext context) throws Exception;
}
