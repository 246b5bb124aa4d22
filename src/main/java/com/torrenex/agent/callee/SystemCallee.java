/*
 * Static bridge methods that code running inside instrumented applications calls to reach the
 * agent: registering a binding class, reading the current request id, reporting class load times
 * and creating a servlet injection holder. All but getInjectionFilter catch any Throwable and log
 * it, so an agent failure does not surface in the calling application code.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.Agent;
import com.torrenex.agent.definitions.DefinitionManager;
import com.torrenex.agent.servers.servlet.ServletInjection;

/**
 * Contains the bridge methods that the injected code will invoke.
 */
public class SystemCallee {
	public static volatile Object connectedBuffer;

	/**
	 * Same as the two-argument form with async set to false.
	 */
	public static void __ejt_register(Class bindingClass) {
		try {
			DefinitionManager.getInstance().register(false, bindingClass);
		} catch (Throwable t) {
			AgentLog.logError(t);
		}
	}

	public static void __ejt_register(boolean async, Class bindingClass) {
		try {
			DefinitionManager.getInstance().register(async, bindingClass);
		} catch (Throwable t) {
			AgentLog.logError(t);
		}
	}

	public static String __ejt_getRequestId() {
		try {
			return Agent.getInstance().getRequestId();
		} catch (Throwable t) {
			AgentLog.logError(t);
			// On failure the caller gets an empty string instead of an exception.
			return "";
		}
	}

	public static void __ejt_loadTime(String className, long loadTime) {
		try {
			Agent.getInstance().loadTime(className, loadTime);
		} catch (Throwable t) {
			AgentLog.logError(t);
		}
	}
    
    /**
     * Unlike the other bridges, this one has no try/catch, so any exception thrown while creating
     * the holder reaches the caller.
     */
    public static Object getInjectionFilter(ClassLoader scl, Object ctx) {
        return ServletInjection.Holder.create(scl, ctx);
    }
}
