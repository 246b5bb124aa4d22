package com.torrenex.agent.util;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Class path helpers.
 */
public class ClassLoaderUtil {

	/**
	 * Adds a jar to a URLClassLoader (the application class loader before Java 9).
	 */
	public static void addJar(File jar, ClassLoader classLoader) throws Exception {
		if (!(classLoader instanceof URLClassLoader)) {
			throw new IllegalArgumentException("cannot add " + jar + " to " + classLoader);
		}
		Method addUrl = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
		addUrl.setAccessible(true);
		addUrl.invoke(classLoader, jar.toURI().toURL());
	}
}
