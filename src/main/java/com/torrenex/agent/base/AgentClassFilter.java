package com.torrenex.agent.base;

/*
 * Filters class names of agent classes.
 */
public class AgentClassFilter {
	public static final String PROFILER_PREFIX = "com.torrenex.agent.base.__JProfiler_";

	/**
	 * Check if the given class is an agent class.
	 * 
	 * @param classLoader the class loader; must be a <code>ClassLoader</code>,
	 *            passed as an <code>Object</code>
	 * @param qualifiedErasedClassName a valid class name
	 * @return true if the given class is an agent class
	 */
	public static boolean isAgentClass(Object classLoader, String qualifiedErasedClassName) {
		// A null name, a loader that is not a ClassLoader, or any Throwable yields false.
		try {
			if (qualifiedErasedClassName == null)
				return false;
			if (!(classLoader instanceof ClassLoader))
				return false;
			return isProfilerClassName(qualifiedErasedClassName);
		} catch (Throwable ex) {
			return false;
		}
	}

	private static boolean isProfilerClassName(String qualifiedErasedClassName) {
		if (qualifiedErasedClassName.startsWith("com.jprofiler.")) {
			if (qualifiedErasedClassName.startsWith(PROFILER_PREFIX))
				return false;
			if (qualifiedErasedClassName.startsWith("com.jprofiler.agent") || qualifiedErasedClassName.startsWith("com.torrenex.agent.base.api.agent")
					|| qualifiedErasedClassName.startsWith("com.torrenex.agent.base.api.probe.injected"))
				return true;
			else
				return false;
		}
		return false;
	}

	public static Class loadClass(Object classLoader, String qualifiedErasedClassName) throws ClassNotFoundException {
		// The classLoader argument is unused. The class is loaded and initialized through the
		// bootstrap loader, which null selects.
		return Class.forName(qualifiedErasedClassName, true, null);
	}
}
