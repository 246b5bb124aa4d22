/*
 * Callback contract around an intercepted method: enter receives the receiver and arguments, then
 * exit receives the return value or exceptionExit the thrown error, with inclusion and activity
 * checks.
 */
package com.torrenex.agent.base.probe;

public interface InterceptionHandler {
	public void enter(Object o, Class clazz, String method, String methodName,
			String description, Object[] args) throws Throwable ;
	public void exit(Class clazz, String method, String methodName,
			String description, Object returnValue) throws Throwable ;
	public void exceptionExit(Class clazz, String method, String methodName,
			String description, Throwable error) throws Throwable ;
	public boolean isIncluded(String description) ;
	public boolean isActive();
}
