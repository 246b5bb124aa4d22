/*
 * Wraps a probe target and derives, from a class name and the subclass's probe id, the name of a
 * generated callee class. injectProbes uses that name to look the class up by reflection and
 * stores each InjectedProbe target in its static "probe" field.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.probe.InjectedProbe;

import java.lang.reflect.Field;
import java.util.List;

public abstract class AbstractInterceptor implements InterceptionHandler {
	
	private static final String CALLEE_SUFFIX = "Callee";

	protected Target target;
	
	protected AbstractInterceptor(Target target) {
		this.target = target;
	}
	
	/**
	 * Returns null when the target is not an Interceptor.
	 */
	public InterceptionMethod[] getInterceptionMethods2() {
		return target instanceof Interceptor ? ((Interceptor) target).getInterceptionMethods() : null;
	}
	
	public Target getTarget() {
		return target;
	}
	
	/**
	 * For class "Foo", probe id 7 gives "FooP7Callee" and probe id -3 gives "FooPM3Callee".
	 */
	public String getCalleeName(String className) {
		return className + getProbeSuffix() + CALLEE_SUFFIX;
	}
	
	protected String getProbeSuffix() {
		return "P" + formatId(getProbeId());
	}
	
	/**
	 * Negative ids become "M" plus their magnitude; negating Integer.MIN_VALUE overflows back to
	 * itself, so that id formats as "M-2147483648".
	 */
	protected final String formatId(int typeId) {
		return typeId < 0 ? "M" + (-typeId) : String.valueOf(typeId);
	}
	
	public abstract int getProbeId();
	
	public static void injectProbes(List<AbstractInterceptor> interceptors, String className) {
		for(AbstractInterceptor interceptor : interceptors) {
			if(interceptor.getTarget() instanceof InjectedProbe) {
				// Any failure, such as a missing class, no public "probe" field or a non-static
				// field, is swallowed and the loop goes on with the next interceptor.
				try {
					Field probeField = Class.forName(interceptor.getCalleeName(className)).getField("probe");
					probeField.set(null, interceptor.getTarget());
				} catch (Throwable t) {
				}
			}
		}
	}

}
