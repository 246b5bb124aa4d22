/*
 * Passes throwables to the static error handler when one is set, and only prints failures of the
 * handler itself.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.control.webservice.ErrorHandler;

public class ErrorReporter {

	public static ErrorHandler errorHandler;

	public static native void a(boolean value);

	public static native void b(boolean value);

	static void reportError(Throwable t) {
		try {
			// Reading the field once means the null check and the call see the same handler.
			ErrorHandler handler = errorHandler;
			if (handler != null) {
				handler.handle(t);
			}
		} catch (Throwable t2) {
			t2.printStackTrace();
		}
	}
}
