/*
 * Adapts interceptor callbacks for one configured method into ActionDispatcher calls. It passes on
 * the CallInfo fixed at construction, along with the owner class and the call's receiver,
 * arguments, return value or exception.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.runtime.CallInfo;

/**
 * 
 * method trigger
 */
public class MethodTrigger implements Interceptor {

	private final CallInfo callInfo;
	private final ActionDispatcher dispatcher;

	public MethodTrigger(CallInfo callInfo, ActionDispatcher dispatcher) {
		this.callInfo = callInfo;
		this.dispatcher = dispatcher;
	}

	/**
	 * methodId is not read; the CallInfo given at construction already identifies the method.
	 */
	public void onEnter(Class owner, Object thiz, Object args[], int methodId) throws Exception {
		dispatcher.dispatchEnter(owner, callInfo, thiz, args);
	}

	public void onExit(Object returnValue, Class owner, int methodId) throws Exception {
		dispatcher.dispatchReturn(owner, callInfo, returnValue);
	}

	public void onThrow(Throwable exception, Class owner, int methodId) throws Exception {
		dispatcher.dispatchThrow(owner, callInfo, exception);
	}
}
