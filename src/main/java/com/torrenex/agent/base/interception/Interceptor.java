/*
 * Callbacks that receive a numeric id when an intercepted call enters, returns normally or throws.
 */
package com.torrenex.agent.base.interception;

public interface Interceptor {

	public void onEnter(Class clazz, Object o, Object[] tuple, int id) throws Exception;
	public void onExit(Object object, Class clazz, int id) throws Exception;
	public void onThrow(Throwable throwable, Class clazz, int id) throws Exception;

	
}
