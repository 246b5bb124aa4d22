package com.torrenex.agent.base;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.util.TargetFilter;
import com.torrenex.agent.base.util.TargetMap;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manager class for class interceptors. Injected code calls the static
 * callbacks of this class, which dispatch to the handler registered for the
 * given class ID.
 */
public class ClassInterceptor {
	/**
	 * Each dispatch method checks this flag first and returns without touching the registry when
	 * it is false. isInterceptedClass does not check it.
	 */
	private static boolean enabled = true;

	/**
	 * A class descriptor.
	 */
	public static class ClassDescriptor {
		// The field names a to d are looked up reflectively and handed to native code.
		/** the type descriptor */
		protected String a;
		/** whether the class is traced */
		protected boolean b;
		/** whether the class is enabled */
		protected boolean c;
		/** whether recursive tracing is enabled */
		protected boolean d;

		/**
		 * Create a class descriptor.
		 * 
		 * @param descriptor the class name or type descriptor
		 * @param traced whether the class is traced
		 * @param enabled whether the class is enabled
		 * @param recursive whether recursive tracing is enabled
		 */
		public ClassDescriptor(String descriptor, boolean traced, boolean enabled, boolean recursive) {
			this.b = traced;
			this.c = enabled;
			this.d = recursive;
			// A value ending in ';' is kept as a type descriptor. Anything else is taken as a
			// dotted class name, so "java.util.Map" becomes "Ljava/util/Map;". A null descriptor
			// throws NullPointerException.
			if (descriptor.endsWith(";")) {
				this.a = descriptor;
			} else {
				this.a = 'L' + descriptor.replace('.', '/') + ';';
			}
		}

		public ClassDescriptor(ClassDescriptor other) {
			this.b = other.b;
			this.c = other.c;
			this.d = other.d;
			this.a = other.a;
		}

		/**
		 * Return the Java type descriptor of this class.
		 * 
		 * @return the type descriptor
		 */
		public String getDescriptor() {
			return a;
		}

		/**
		 * Enables/disables the class.
		 * 
		 * @param enabled true if the class is enabled
		 */
		public void setEnabled(boolean enabled) {
			this.c = enabled;
		}

		/**
		 * @return true if the class is enabled
		 */
		public boolean getEnabled() {
			return c;
		}

		/**
		 * @return true for recursive tracing enabled
		 */
		public boolean getRecursive() {
			return d;
		}

		/**
		 * Equality compares a, b and d but not the enabled flag c, which matches hashCode.
		 * InterceptorEntry adds c on top.
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof ClassDescriptor))
				return false;
			ClassDescriptor descriptor = ((ClassDescriptor)obj);
			if (d != descriptor.d)
				return false;
			if (b != descriptor.b)
				return false;
			if (!this.a.equals(descriptor.a))
				return false;
			return true;
		}

		public int hashCode() {
			final int prime = 31;
			int result = a.hashCode();
			result = prime * result + (b ? 1 : 0);
			result = prime * result + (d ? 1 : 0);
			return result;
		}

		public String toString() {
			return a;
		}
	}

	/**
	 * An entry in the class interceptor registry.
	 */
	public static class InterceptorEntry extends ClassDescriptor {
		// The field name e is looked up reflectively and handed to native code.
		private int e;
		private Advice handler;

		public InterceptorEntry(ClassDescriptor other) {
			super(other);
		}

		/**
		 * @return the handler to call
		 */
		public Advice getHandler() {
			return handler;
		}

		/**
		 * @param handler the handler to call
		 */
		public void setHandler(Advice handler) {
			this.handler = handler;
		}

		/**
		 * @return the ID of this entry
		 */
		public int getId() {
			return e;
		}

		/**
		 * @param id the ID of this entry
		 */
		public void setId(int id) {
			this.e = id;
		}

		/**
		 * The cast holds because super.equals only returns true for a ClassDescriptor. The
		 * inherited hashCode stays consistent, since entries equal here already agree on a, b and
		 * d.
		 */
		public boolean equals(Object obj) {
			return super.equals(obj) && ((ClassDescriptor)obj).c == c;
		}

		public boolean isTraced() {
			return b;
		}
	}

	public interface Advice {
		/**
		 * Check if the given method should be intercepted.
		 * 
		 * @param classDescriptor the type descriptor of class
		 * @param method the method name
		 * @param description the method signature
		 * @return true if the method should be intercepted
		 */
		public boolean shouldIntercept(String classDescriptor, String method, String description);

		/**
		 * Callback for the <em>enter</em> of intercepted method.
		 * 
		 * @param entry the interceptor entry
		 * @param sourceThisOrNull the 'this' object, if applicable
		 * @param thisClass the 'this' class
		 * @param reflectionThisClass the name of the 'this' class
		 * @param methodName the method name
		 * @param methodDescription the method signature
		 * @param args the method arguments
		 */
		public void onCall(InterceptorEntry entry, Object sourceThisOrNull, Class thisClass, String reflectionThisClass, String methodName,
				String methodDescription, Object[] args) throws Throwable;

		/**
		 * Callback for the <em>leave</em> of intercepted method.
		 * 
		 * @param entry the interceptor entry
		 * @param thisClass the 'this' class
		 * @param reflectionThisClass the name of the 'this' class
		 * @param methodName the method name
		 * @param methodDescription the method signature
		 * @param returnValue the return value
		 */
		public void onReturn(InterceptorEntry entry, Class thisClass, String reflectionThisClass, String methodName, String methodDescription,
				Object returnValue) throws Throwable;

		/**
		 * Callback for the <em>unwind</em> of intercepted method.
		 * 
		 * @param entry the interceptor entry
		 * @param thisClass the 'this' class
		 * @param reflectionThisClass the name of the 'this' class
		 * @param methodName the method name
		 * @param methodDescription the method signature
		 * @param thrown the thrown exception
		 */
		public void onThrow(InterceptorEntry entry, Class thisClass, String reflectionThisClass, String methodName, String methodDescription,
				Throwable thrown) throws Throwable;
	}

	private static native void a(InterceptorEntry[] newRegistry, Field classDescriptorDescriptor, Field classDescriptorTraced, Field classDescriptorEnabled,
			Field classDescriptorRecursive, Field callbackId, Class<ClassInterceptor> containerClass, Method checkMethod);

	private static native void a(Method classSignatureMethod, TargetMap<TargetFilter> forCall, TargetMap<TargetFilter> forReturn,
			TargetMap<TargetFilter> forThrow, ByteBuffer filterTarget, int maxTarget, Method checkMethod);

	public static void setEnabled(boolean enabled) {
		ClassInterceptor.enabled = enabled;
	}

	/**
	 * Hands the class targets to the native library. Empty target maps are
	 * passed as null.
	 * 
	 * @param forCall the class targets for the <em>enter</em> of intercepted
	 *        method
	 * @param forReturn the class targets for the <em>leave</em> of intercepted
	 *        method
	 * @param forThrow the class targets for the <em>unwind</em> of intercepted
	 *        method
	 */
	public static void registerTargets(Map<String, TargetFilter> forCall, Map<String, TargetFilter> forReturn, Map<String, TargetFilter> forThrow) {
		try {
			TargetMap<TargetFilter> forCallOpt = new TargetMap<TargetFilter>(forCall);
			TargetMap<TargetFilter> forReturnOpt = new TargetMap<TargetFilter>(forReturn);
			TargetMap<TargetFilter> forThrowOpt = new TargetMap<TargetFilter>(forThrow);
			// The buffer is sized for the largest of the three filters: sizes 12, 40 and 7 give a
			// 40-byte buffer. It is allocated direct so native code can address its memory.
			int maxFilterSize = Math.max(Math.max(forReturnOpt.getFilterSize(), forThrowOpt.getFilterSize()), forCallOpt.getFilterSize());
			ByteBuffer filterTarget = ByteBuffer.allocateDirect(maxFilterSize);
			// If the lookup of TargetFilter.a(String, String) fails, only the stack trace is
			// printed and nothing is registered.
			a(TargetFilter.class.getMethod("a", String.class, String.class),
					forCallOpt.size() > 0 ? forCallOpt : null, forReturnOpt.size() > 0 ? forReturnOpt : null,
					forThrowOpt.size() > 0 ? forThrowOpt : null, filterTarget, filterTarget.capacity(), TargetMap.getCheckMethod());
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/** The registry of active class interceptors */
	private static volatile HashObjectMap<InterceptorEntry> registry = new HashObjectMap<InterceptorEntry>();
	/**
	 * IDs start at 1 and only increase. 0 is never assigned, and a retired ID is never given to a
	 * different entry.
	 */
	private static int nextId = 1;

	/**
	 * Entries equal to an active one keep its ID, so IDs held by injected code stay valid. Other
	 * entries get fresh IDs. Dropped entries stay in the Java registry under their old IDs, but
	 * native code does not get them.
	 */
	public static void updateRegistry(Set<InterceptorEntry> newEntries) {
		try {
			HashObjectMap<InterceptorEntry> updatedRegistry = new HashObjectMap<InterceptorEntry>();
			Map<InterceptorEntry, InterceptorEntry> activeRegistry = snapshotRegistry();
			for (InterceptorEntry entry : newEntries) {
				// Equality includes the enabled flag, so toggling enabled on an otherwise
				// unchanged entry yields a new ID.
				InterceptorEntry active = activeRegistry.get(entry);
				if (active == null) {
					entry.e = nextId++;
				} else {
					entry.e = active.e;
				}
				updatedRegistry.put(entry.e, entry);
			}
			// This is built before dropped entries are re-added, so native code only receives the
			// current set.
			InterceptorEntry[] arrayRegistry = toArray(updatedRegistry);
			// Entries that were removed stay reachable for already injected code
			for (InterceptorEntry entry : activeRegistry.keySet()) {
				if (!newEntries.contains(entry)) {
					updatedRegistry.put(entry.e, entry);
				}
			}
			// One assignment swaps the map, so dispatchers see the old map or the new one, never a
			// partly filled one. It comes before the reflective lookups, so a failed lookup still
			// leaves the new registry in place.
			registry = updatedRegistry;
			// These names are looked up as strings. Renaming a to e, or changing the signature of
			// isInterceptedClass, makes the lookup fail. Then the native call is skipped and only
			// a stack trace is printed.
			a(arrayRegistry, ClassDescriptor.class.getDeclaredField("a"),
					ClassDescriptor.class.getDeclaredField("b"), ClassDescriptor.class.getDeclaredField("c"),
					ClassDescriptor.class.getDeclaredField("d"), InterceptorEntry.class.getDeclaredField("e"),
					ClassInterceptor.class, ClassInterceptor.class
							.getMethod("isInterceptedClass", Integer.TYPE, String.class, String.class));
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the given method of the class with given id should be
	 * intercepted.
	 * 
	 * @param classId the ID of the interceptor entry
	 * @param methodName the method name
	 * @param methodDescription the method signature
	 * @return true if the given method should be intercepted
	 */
	public static boolean isInterceptedClass(int classId, String methodName, String methodDescription) {
		InterceptorEntry entry = registry.get(classId);
		if (entry != null && entry.getHandler() != null) {
			return entry.getHandler().shouldIntercept(entry.getDescriptor(), methodName, methodDescription);
		}
		return false;
	}

	/**
	 * Each entry maps to itself, so a lookup with an equal new entry returns the active instance
	 * and therefore its ID.
	 */
	private static Map<InterceptorEntry, InterceptorEntry> snapshotRegistry() {
		Map<InterceptorEntry, InterceptorEntry> activeRegistry = new HashMap<ClassInterceptor.InterceptorEntry, ClassInterceptor.InterceptorEntry>();
		for (InterceptorEntry entry : registry.values()) {
			activeRegistry.put(entry, entry);
		}
		return activeRegistry;
	}

	private static InterceptorEntry[] toArray(HashObjectMap<InterceptorEntry> map) {
		InterceptorEntry[] entries = new InterceptorEntry[map.size()];
		int index = 0;
		for (InterceptorEntry entry : map.values()) {
			entries[index++] = entry;
		}
		return entries;
	}

	/**
	 * No Throwable from the lookup or the handler escapes to the caller;
	 * ProbeControl.handleThrowable receives it. An unknown class ID is ignored.
	 */
	public static void dispatchCall(int classId, Class thisClass, String reflectionThisClass, String methodName, String methodDescription,
			Object sourceThisOrNull, Object[] args) {
		if (enabled == false) {
			return;
		}
		try {
			InterceptorEntry entry = registry.get(classId);
			if (entry != null) {
				entry.handler.onCall(entry, sourceThisOrNull, thisClass, reflectionThisClass, methodName, methodDescription, args);
			}
		} catch (Throwable e) {
			ProbeControl.handleThrowable(e);
		}
	}

	/**
	 * The return value comes first here, unlike in dispatchCall. Callers depend on this parameter
	 * order.
	 */
	public static void dispatchReturn(Object returnValue, int classId, Class thisClass, String reflectionThisClass, String methodName,
			String methodDescription) {
		if (enabled == false) {
			return;
		}
		try {
			InterceptorEntry entry = registry.get(classId);
			if (entry != null) {
				entry.handler.onReturn(entry, thisClass, reflectionThisClass, methodName, methodDescription, returnValue);
			}
		} catch (Throwable e) {
			ProbeControl.handleThrowable(e);
		}
	}

	public static void dispatchThrow(Throwable thrown, int classId, Class thisClass, String reflectionThisClass, String methodName, String methodDescription) {
		if (enabled == false) {
			return;
		}
		try {
			InterceptorEntry entry = registry.get(classId);
			if (entry != null) {
				entry.handler.onThrow(entry, thisClass, reflectionThisClass, methodName, methodDescription, thrown);
			}
		} catch (Throwable e) {
			ProbeControl.handleThrowable(e);
		}
	}
}
