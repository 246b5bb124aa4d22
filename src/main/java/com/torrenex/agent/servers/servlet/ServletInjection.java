package com.torrenex.agent.servers.servlet;

import com.torrenex.agent.Agent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * The filter that injected code adds to a web application's servlet context. The servlet API is
 * the web application's (javax or jakarta), so the filter is made in its class loader. Each
 * request passes the filter with the agent's request id as its attribute {@link #REQUEST_ID}.
 */
public class ServletInjection implements InvocationHandler {
	public static final String REQUEST_ID = "torrenex.requestId";

	private final Object servletContext;

	private ServletInjection(Object servletContext) {
		this.servletContext = servletContext;
	}

	public static class Holder {
		/**
		 * @param scl the class loader that sees the web application's servlet API
		 * @param ctx its servlet context
		 * @return the filter, null when the class loader has no servlet API
		 */
		public static Object create(ClassLoader scl, Object ctx) {
			Class<?> filter = load(scl, "javax.servlet.Filter");
			if (filter == null) {
				filter = load(scl, "jakarta.servlet.Filter");
			}
			if (filter == null) {
				return null;
			}
			return Proxy.newProxyInstance(scl, new Class[] {filter}, new ServletInjection(ctx));
		}

		private static Class<?> load(ClassLoader scl, String name) {
			try {
				return Class.forName(name, false, scl);
			} catch (ClassNotFoundException e) {
				return null;
			}
		}
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();
		if (name.equals("doFilter")) {
			Object request = args[0];
			Agent agent = Agent.getInstance();
			if (agent != null) {
				call(request, "setAttribute", REQUEST_ID, agent.getRequestId());
			}
			Object chain = args[2];
			call(chain, "doFilter", args[0], args[1]);
			return null;
		} else if (name.equals("equals")) {
			return proxy == args[0];
		} else if (name.equals("hashCode")) {
			return System.identityHashCode(proxy);
		} else if (name.equals("toString")) {
			return "ServletInjection{" + servletContext + "}";
		}
		// init and destroy
		return null;
	}

	private static void call(Object target, String name, Object... args) throws Throwable {
		Method m = findMethod(target.getClass(), name, args.length);
		try {
			m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * The public method of the target's interfaces with that name and argument count.
	 */
	private static Method findMethod(Class<?> c, String name, int argCount) throws NoSuchMethodException {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			for (Class<?> i : k.getInterfaces()) {
				for (Method m : i.getMethods()) {
					if (m.getName().equals(name) && m.getParameterCount() == argCount) {
						return m;
					}
				}
			}
		}
		throw new NoSuchMethodException(c.getName() + "." + name);
	}
}
