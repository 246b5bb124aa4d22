/*
 * Sends interceptor callbacks to the list of interceptors registered under each id, kept in a
 * registry that can be replaced. Lists are built with addInterceptor and put in place with
 * setChain, and save and restore swap the current registry for an empty one and back again. Entry
 * runs a list in registration order, while exit and throw run it in reverse, so the first
 * interceptor to enter is the last to leave.
 */
package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

public class InterceptorChain extends AbstractInterceptor implements Interceptor {

	private IntKeyedRegistry<Interceptor[]> chain = new HashObjectMap<Interceptor[]>();
	private IntKeyedRegistry<Interceptor[]> savedChain;
	
	public void setChain(IntKeyedRegistry<Interceptor[]> newChain) {
		chain = newChain;
	}
	
	public void reset() {
		chain = new HashObjectMap<Interceptor[]>();
	}
	
	/**
	 * Only one saved registry is kept, so a second save before restore overwrites the first.
	 */
	public void save() {
		savedChain = chain;
		chain = new HashObjectMap<Interceptor[]>();
	}
	
	/**
	 * Does nothing unless save has run since the last restore.
	 */
	public void restore() {
		if (savedChain != null) {
			chain = savedChain;
			savedChain = null;
		}
	}
	
	/**
	 * Each add makes a new array one slot longer instead of changing the old array in place. For
	 * example, two adds under id 7 leave a two-element array with the first interceptor at index
	 * 0.
	 */
	public static void addInterceptor(IntKeyedRegistry<Interceptor[]> map, int id, Interceptor interceptor) {
		Interceptor[] interceptors = map.get(id);
		if (interceptors == null) {
			interceptors = new Interceptor[1];
		} else {
			Interceptor[] is = new Interceptor[interceptors.length + 1];
			System.arraycopy(interceptors, 0, is, 0, interceptors.length);
			interceptors = is;
		}
		interceptors[interceptors.length - 1] = interceptor;
		map.put(id, interceptors);
	}
	
	public void onEnter(Class clazz, Object o, Object[] tuple, int id) throws Exception {
		Interceptor[] interceptors = chain.get(id);
		if (interceptors != null) {
			for (Interceptor interceptor: interceptors) {
				interceptor.onEnter(clazz, o, tuple, id);
			}
		}
	}
	public void onExit(Object object, Class clazz, int id) throws Exception {
		Interceptor[] interceptors = chain.get(id);
		if (interceptors != null) {
			// Reverse order unwinds the interceptors in the opposite order from onEnter.
			for (int i = interceptors.length - 1; i >= 0; i--) {
				interceptors[i].onExit(object, clazz, id);
			}
		}
	}
	public void onThrow(Throwable throwable, Class clazz, int id) throws Exception {
		Interceptor[] interceptors = chain.get(id);
		if (interceptors != null) {
			for (int i = interceptors.length - 1; i >= 0; i--) {
				interceptors[i].onThrow(throwable, clazz, id);
			}
		}
	}
	public InterceptionMethod[] getInterceptionMethods() {
		return null;
	}

}
