/*
 * Adapts an Interceptor target to the handler callbacks, forwarding enter, exit and exception-exit
 * with an optional ProbeContext. Without a context it reports itself active and includes every
 * class; with one it defers both checks to the context.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.probe.ConfigurableProbe;

public class InterceptorProbe extends AbstractInterceptor {

	private ProbeContext context;

	private int probeId;

	/**
	 * This constructor leaves context null, so the target receives a null context on every
	 * callback.
	 */
	public InterceptorProbe(Target target, int probeId) {
		super(target);
		this.probeId = probeId;
	}

	public InterceptorProbe(Target target, ProbeContext context, int probeId) {
		this(target, probeId);
		this.context = context;
		// A configurable target is bound to the same context that the callbacks pass, even when
		// that context is null.
		if(target instanceof ConfigurableProbe) {
			((ConfigurableProbe) target).setContext(context);
		}
	}

	/**
	 * The target must implement Interceptor; otherwise the cast throws ClassCastException on the
	 * first callback.
	 */
	@Override
	public void enter(Object o, Class clazz, String method, String methodName,
			String description, Object[] args) throws Throwable {
		((Interceptor)target).interceptionEnter(context, o, clazz, method, methodName, description, args);
	}

	@Override
	public void exit(Class clazz, String method, String methodName,
			String description, Object returnValue) throws Throwable {
		((Interceptor)target).interceptionExit(context, clazz, method, methodName, description, returnValue);
	}

	@Override
	public void exceptionExit(Class clazz, String method, String methodName,
			String description, Throwable error) throws Throwable {
		((Interceptor)target).interceptionExceptionExit(context, clazz, method, methodName, description, error);
	}

	@Override
	public boolean isActive() {
		return context == null ? true : context.isActive();
	}

	@Override
	public int getProbeId() {
		return probeId;
	}

	@Override
	public boolean isIncluded(String className) {
		return context == null ? true : context.isIncluded(className);
	}
}
