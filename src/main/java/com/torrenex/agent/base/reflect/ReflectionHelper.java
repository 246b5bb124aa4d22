package com.torrenex.agent.base.reflect;

import com.torrenex.agent.base.PlatformSelector;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Lookups run inside doPrivileged blocks. A lookup that finds nothing returns a holder with a null
 * member instead of throwing.
 */
public class ReflectionHelper {
	private static final Object NOT_FOUND = new Object();
	public static final Class[] NO_CLASSES = new Class[0];
	public static final Object[] NO_ARGS = new Object[0];
	 
	public static MethodInfo findClassFromObject(final Object object, final String className)
		{
		  return AccessController.doPrivileged(new PrivilegedAction<MethodInfo>()
		  {

			@Override
			public MethodInfo run()
			{
			   return loadClassFromObject(object, className);
			}
			
		  });
		}
	
	/**
	 * Resolves and initializes the named class through the loader of the object's class. A null
	 * object or any Throwable gives a MethodInfo holding null.
	 */
	private static MethodInfo loadClassFromObject(Object object, String className)
	{
	  Class cs = null;
	  try
	  {
		if (object != null)
		{
		 cs = Class.forName(className, true, object.getClass().getClassLoader());
		}
	  }
	  catch(Throwable th)
	  {
		
	  }
	  return new MethodInfo(cs);
	}
			 
	public static MethodInfo findClassFromClass(final Class object, final String className)
	{
	  return AccessController.doPrivileged(new PrivilegedAction<MethodInfo>()
	  {

		@Override
		public MethodInfo run()
		{
		   return loadClassFromClass(object, className);
		}
		
	  });
	}
	
	/**
	 * Same as loadClassFromObject, but uses the given class's own loader.
	 */
	private static MethodInfo loadClassFromClass(Class object, String className)
	{
	  Class cs = null;
	  try
	  {
		if (object != null)
		{
		 cs = Class.forName(className, true, object.getClassLoader());
		}
	  }
	  catch(Throwable th)
	  {
		
	  }
	  return new MethodInfo(cs);
	}
		
	public static FieldRef findFieldOf(MethodInfo cs, String name)
	{
	  // A missing class yields an empty FieldRef, so callers can chain lookups without null
	  // checks.
	  if (cs == null || cs.clazz == null)
	  {
		return new FieldRef(null);
	  }
	  
	  return findField(cs.clazz, name);
	}
	
	// Find Field.
	public static FieldRef findField(final Class cs, final String name)
	{
	  FieldRef fa = AccessController.doPrivileged(new PrivilegedAction<FieldRef>()
		{
			@Override
			public FieldRef run()
			{
			   return searchField(cs, name);
			}
		});
	  return new FieldRef(fa.field);
	}
	
	// Search for Field.
	private static FieldRef searchField(Class cs, String name)
	{
	  Field[] fa = new Field[1];
	  // Search for Field in Class hierarchy.
	  while(fa[0] == null && cs != null)
	  {
		try
		{
		  // lookupDeclaredField returns null when access is refused, which ends the walk with no
		  // result rather than trying superclasses.
		  cs = lookupDeclaredField(cs, fa, name);
		}
		catch(NoSuchFieldException nfe)
		{
		  // No error.
		  cs = cs.getSuperclass();
		}
	  }
	  return new FieldRef(fa[0]);
	}
	
	/**
	 * Like searchField, but it matches exact parameter types with getDeclaredMethod, so non-public
	 * methods are found too.
	 */
	private static MethodRef searchMethod(Class cs, String name, Class... paramTypes)
	{
	  Method[] ma = new Method[1];
	  // Search for Method in Class heirarchy.
	  while(ma[0] == null && cs != null)
	  {
		try
		{
		  cs = lookupDeclaredMethod(cs, ma, name, paramTypes);
		}
		catch(NoSuchMethodException nme)
		{
		  // No Error.
		  cs = cs.getSuperclass();
		}
	  }
	  return new MethodRef(ma[0]);
	}
	
	/**
	 * fa is a one-element out parameter. On success cs is returned unchanged, and the loop stops
	 * because fa[0] is set.
	 */
	private static Class lookupDeclaredField(Class cs, Field[] fa, String name)
	throws NoSuchFieldException
	{
	  fa[0] = cs.getDeclaredField(name);
	  try
	  {
		setAccessible(fa[0], true);
	  }
	  catch(SecurityException se)
	  {
		cs = null;
		fa[0] = null;
	  }
	  return cs;
	}
	
	private static Class lookupDeclaredMethod(Class cs, Method[] ma, String name, Class... paramTypes)
	throws NoSuchMethodException
	{
	  ma[0] = cs.getDeclaredMethod(name, paramTypes);
	  try
	  {
		setAccessible(ma[0], true); 
	  }
	  catch(SecurityException se)
	  {
		cs = null;
		ma[0] = null;
	  }
	  return cs;
	}

	public static MethodRef findMethodOf(MethodInfo ca, String name, Class... paramTypes)
	{
	  if (ca == null || ca.clazz == null)
	  {
		return new MethodRef(null);
	  }
	  return findMethodFromClass(ca.clazz, name, paramTypes);
	}
	  
	/**
	 * Unlike findMethod, getMethod only sees public methods, but these include ones inherited from
	 * superclasses and interfaces.
	 */
	public static MethodRef findMethodFromClass(final Class cs, final String name, final Class... paramTypes)
	{
	  if (cs == null)
	  {
		return new MethodRef(null);
	  }
	
	  MethodRef ma = AccessController.doPrivileged(new PrivilegedAction<MethodRef>() {
		@Override
		public MethodRef run() {
			return findPublicMethod(cs, name, paramTypes);
		}});
	  return new MethodRef(ma.method);
	}
	// Find Method.
	public static MethodRef findMethod(final Class cs, final String name, final Class... paramTypes)
	{
	  MethodRef ma = AccessController.doPrivileged(new PrivilegedAction<MethodRef>()
		{
			@Override
			public MethodRef run()
			{
			   return searchMethod(cs, name, paramTypes);
			}
		});
	  return new MethodRef(ma.method);
	}
	
	/**
	 * Searches for a public method in the class or any of its super-classes and super-interfaces.
	 *
	 * @param clazz  the class to search
	 * @param name   the method name to search
	 * @param types  the types of the method to find
	 * @return a MethodRef holding the found Method, or holding null if there is no such method
	 */
	private static MethodRef findPublicMethod(Class<?> clazz, String name, Class... types) {
		try {
			return new MethodRef(makeAccessible(clazz.getMethod(name, types)));
		} catch (NoSuchMethodException ignore) {
			return new MethodRef(null);
		}
	}

	/**
	 * Searches for a class with the specified name in the class hierarchy of clazz
	 *
	 * @param clazz  clazz to search
	 * @param className  the name of the class to search for
	 * @return the found class or null if the class doesn't exist in the hierarchy
	 */
	public static Class findClassInHierarchy(Class<?> clazz, String className) {
		// Depth-first search matching on getName(). Each class's interfaces are searched before
		// its superclass.
		if (clazz == null)
			return null;
		if (clazz.getName().equals(className))
			return clazz;

		Class[] ifaces = clazz.getInterfaces();
		for (Class iface : ifaces) {
			Class ifaceClazz = findClassInHierarchy(iface, className);
			if (ifaceClazz != null)
				return ifaceClazz;
		}

		return findClassInHierarchy(clazz.getSuperclass(), className);
	}

	/**
	 * Changes the accessibility of the object in doPrivileged block.
	 *
	 * @param object  the object to set as accessible
	 * @return the given object (so the method can be easily used inline)
	 */
	public static <T extends AccessibleObject & Member> T makeAccessible(final T object) {
		AccessController.doPrivileged(new PrivilegedAction<Object>() {
			public Object run() {
				setAccessible(object, true);
				return null;
			}
		});
		return object;
	}
	
	public static void setAccessible(AccessibleObject obj, boolean flag)
	{
	  // The platform implementation performs the actual change.
	  PlatformSelector.getPlatform().setAccessible(obj, flag);
	}
	
	public static Object getFieldValue(Object object, Class type, String typeName, String name)
	throws NoSuchFieldException
	{
	  // A private sentinel is used so that a field whose value is null can be told apart from a
	  // field that is absent.
	  Object result = getFieldValueOrDefault(object, type, typeName, name, NOT_FOUND);
	  if (result == NOT_FOUND)
	  {
		throw new NoSuchFieldException();
	  }
	  return result;
	}
	
	/** Gets the field value directly.
	 * @param object The object which we'll get the value from.
	 * @param name The field name.
	 * @return The field value or defaultValue.
	 */
	public static Object getFieldValueOrDefault(Object object, Class type, String typeName, String name, Object defaultValue)
	{
	  // If we know the type name then we have to find it in the Hierarchy.
	  if (typeName != null)
	  {
		while(type != null && !type.getName().equals(typeName))
		{
		  type = type.getSuperclass();
		}
	  }
	  if (type != null)
	  {
		try
		{
		  Field f = type.getDeclaredField(name);
		  setAccessible(f, true);
		  return f.get(object);
		}
		catch(SecurityException se)
		{
		  try
		  {
			// Needed because type is reassigned above, and the anonymous class can only capture
			// effectively final locals.
			final Class final_type = type;
			return AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
			  
			  @Override
			  public Object run()
			  throws NoSuchFieldException, IllegalAccessException
			  {
				Field f = final_type.getDeclaredField(name);
				setAccessible(f, true);
				return f.get(object);
			  }
			});
		  }
		  catch(PrivilegedActionException pae)
		  {
			// No Error.
			return defaultValue;
		  }		  
		}
		catch(Throwable th)
		{
		  return defaultValue;
		}
	  }
	  else
	  {
		return defaultValue;
	  }
	}
	

}
