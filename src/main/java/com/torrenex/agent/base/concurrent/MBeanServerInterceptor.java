/*
 * Tracks the creation of JMX MBean servers. Calls to newMBeanServer are bracketed by a per-thread
 * depth counter, so only the server returned by the outermost call on a thread is added to
 * ServerRegistry. The server returned by getPlatformMBeanServer is passed to ServerHooks instead.
 * hook routes each phase and key to one handler, and every enter must be matched by one exit or
 * one exception for the counter to get back to zero.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.server.ServerRegistry;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.util.ServerHooks;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrumentation.HookTarget;

import javax.management.MBeanServer;

public class MBeanServerInterceptor extends AbstractInterceptor implements HookTarget {
	/**
	 * Kept per thread so that nested calls on one thread are counted apart from calls running on
	 * other threads.
	 */
	private ThreadLocal<CallDepthCounter> callDepths = new ThreadLocal<CallDepthCounter>() {
		@Override
		protected CallDepthCounter initialValue() {
			return newCounter();
		}

		protected CallDepthCounter newCounter() {
			return new CallDepthCounter();
		};
	};

	public InterceptionMethod[] getInterceptionMethods() {
		return new InterceptionMethod[] { //
				new InterceptedClass("javax/management/MBeanServerBuilder", "newMBeanServer",
						"(Ljava/lang/String;Ljavax/management/MBeanServer;Ljavax/management/MBeanServerDelegate;)Ljavax/management/MBeanServer;", 32) //
						.handler("newMBeanServer") //
						.passReturnValue(true), //
				new InterceptedClass("java/lang/management/ManagementFactory", "getPlatformMBeanServer",
						"()Ljavax/management/MBeanServer;", 5120) //
						.handler("getPlatformMBeanServer") //
						.passReturnValue(true), //
		};
	}

	/**
	 * The handler names are the hook keys: newMBeanServer enters a section, registers the server
	 * it returns or leaves on an exception; getPlatformMBeanServer (exit only) hands on the
	 * platform server.
	 */
	public void hook(int phase, String key, boolean explicitArgs, Object[] values) {
		if ("newMBeanServer".equals(key)) {
			if (phase == ENTER) {
				enterSection((Class) values[0], values[1]);
			} else if (phase == EXIT) {
				onMBeanServerCreated((MBeanServer) values[0], (Class) values[1]);
			} else {
				leaveOnException((Throwable) values[0], (Class) values[1]);
			}
		} else if (phase == EXIT) {
			// Any other key is handled only on EXIT, so its enter and exception phases do nothing.
			onPlatformServerCreated((MBeanServer) values[0], (Class) values[1]);
		}
	}

	public void leaveOnException(Throwable e, Class c) {
		// Undoes the enter when creation throws, so that a later outermost call on this thread
		// still brings the depth back to zero.
		callDepths.get().decrement();
	}

	public void enterSection(Class c, Object p) {
		callDepths.get().increment();
	}

	public void onMBeanServerCreated(MBeanServer server, Class c) {
		// With nested calls the depth reaches 2; the inner exit takes it to 1 and returns false,
		// then the outer exit takes it to 0, so only the outer server is added.
		if (callDepths.get().decrement()) {
			ServerRegistry.add(server);
		}
	}

	public void onPlatformServerCreated(MBeanServer server, Class c) {
		ServerHooks.platformServerCreated(server);
	}

	private static class CallDepthCounter {
		private int depth = 0;

		public void increment() {
			depth++;
		}

		// Returns true once the outermost call has returned
		public boolean decrement() {
			return --depth == 0;
		}
	}
}
