/*
 * Resolves reflective methods, fields and classes lazily and calls through them. Callers keep each
 * member in a field that starts as a placeholder, and each resolve method returns any value other
 * than the placeholder unchanged. A member therefore resolves once, and a lookup that failed and
 * was stored as null is never retried. The invoke and read methods turn a null or placeholder
 * member into a null result and report access failures as IllegalArgumentException.
 * AbstractQueryState hands out one accessor per class loader under one lock.
 */
package com.torrenex.agent.base.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of per-class-loader reflection caches. A member field starts as one of the placeholders
 * (NO_METHOD, NO_FIELD, UNRESOLVED_CLASS) and is resolved on first use; a member that cannot be
 * found resolves to null and is not looked up again. Calls through a null member return null.
 * An IllegalArgumentException (member of another class loader's class) reaches the caller, which
 * then retries with the cache of the other class loader.
 */
public class MemberAccessBase {
    /**
     * Its field and method exist only so that their reflective objects, and the class itself, can
     * serve as placeholders distinct from any member being looked up.
     */
    private static class Unresolved {
        @SuppressWarnings("unused")
        private Object field;

        @SuppressWarnings("unused")
        private void method() {
        }
    }

    public static final Method NO_METHOD;
    public static final Field NO_FIELD;
    public static final Class UNRESOLVED_CLASS = Unresolved.class;
    /**
     * The UNSET_, UNRESOLVED_ and lower-case names alias the same two objects, so identity checks
     * against any of them agree.
     */
    public static final Method UNRESOLVED_METHOD;
    public static final Field UNRESOLVED_FIELD;
    public static final Class UNSET_CLASS = UNRESOLVED_CLASS;
    public static final Method UNSET_METHOD;
    public static final Field UNSET_FIELD;
    protected static final Method noMethod;
    protected static final Field noField;

    static {
        try {
            // These names must match the members of Unresolved; a failed lookup fails class
            // initialization, so every later use of this class fails too.
            NO_METHOD = Unresolved.class.getDeclaredMethod("method");
            NO_FIELD = Unresolved.class.getDeclaredField("field");
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
        UNRESOLVED_METHOD = NO_METHOD;
        UNRESOLVED_FIELD = NO_FIELD;
        UNSET_METHOD = NO_METHOD;
        UNSET_FIELD = NO_FIELD;
        noMethod = NO_METHOD;
        noField = NO_FIELD;
    }

    // lookups

    public static Method resolveMethod(Method current, Class<?> clazz, String name, Class<?>... types) {
        // A value other than the placeholder, including null from an earlier failed lookup, is
        // returned untouched; the caller must store the result in its field for the resolution to
        // stick.
        if (current != NO_METHOD) {
            return current;
        }
        if (clazz == null) {
            return null;
        }
        try {
            // getMethod finds public methods, inherited ones included; setAccessible is attempted
            // so that later calls skip access checks, and its failure is ignored.
            Method m = clazz.getMethod(name, types);
            try {
                m.setAccessible(true);
            } catch (RuntimeException e) {
                // public method of a public type stays usable
            }
            return m;
        } catch (NoSuchMethodException | SecurityException e) {
            // A non-public method or a refused public lookup falls back to the declared-method
            // search; current is still the placeholder here, so that search runs.
            return resolveDeclaredMethod(current, clazz, name, types);
        }
    }

    public static Method lookupMethod(Method current, Class<?> clazz, String name, Class<?>... types) {
        return resolveMethod(current, clazz, name, types);
    }

    public static Method lookupPublicMethod(Method current, Class<?> clazz, String name, Class<?>... types) {
        if (current != NO_METHOD) {
            return current;
        }
        try {
            return clazz == null ? null : clazz.getMethod(name, types);
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /**
     * Searches the declared methods of the class and its superclasses.
     */
    public static Method resolveDeclaredMethod(Method current, Class<?> clazz, String name, Class<?>... types) {
        if (current != NO_METHOD) {
            return current;
        }
        // Walks from clazz up through its superclasses and returns the first declared match, so
        // interfaces are not searched; a null clazz skips the loop and yields null.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException e) {
                // next superclass
            } catch (RuntimeException e) {
                // Any runtime failure, such as a refused setAccessible, ends the search with null
                // instead of going on to the superclasses.
                return null;
            }
        }
        return null;
    }

    public static Field resolveField(Field current, Class<?> clazz, String name) {
        if (current != NO_FIELD) {
            return current;
        }
        // This is the same superclass walk as for methods, so a private field of a superclass is
        // found.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // next superclass
            } catch (RuntimeException e) {
                return null;
            }
        }
        return null;
    }

    public static Field lookupField(Field current, Class<?> clazz, String name) {
        return resolveField(current, clazz, name);
    }

    public static Class resolveClass(Class current, Object context, String name) {
        if (current != UNRESOLVED_CLASS) {
            return current;
        }
        try {
            // With no context object the loader is null, which Class.forName treats as the
            // bootstrap loader; initialize is false, so the class's static initializers do not run
            // here.
            ClassLoader loader = context == null ? null : context.getClass().getClassLoader();
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    // calls

    public static Object invoke(boolean fallback, Method method, Object target, Object... args) {
        // Both null and the placeholder mean no member, so calls on a missing or unresolved method
        // quietly return null.
        if (method == null || method == NO_METHOD) {
            return null;
        }
        try {
            return method.invoke(target, args);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        } catch (InvocationTargetException e) {
            // The target's own exception is unwrapped: unchecked exceptions and errors pass
            // through unchanged, and a checked one is wrapped in RuntimeException.
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        }
    }

    public static Object invokeMethod(boolean fallback, Method method, Object target) {
        return invoke(fallback, method, target);
    }

    public static Object invokeWithArg(boolean fallback, Method method, Object target, Object arg) {
        return invoke(fallback, method, target, arg);
    }

    public static Object read(boolean fallback, Field field, Object target) {
        if (field == null || field == NO_FIELD) {
            return null;
        }
        try {
            // Field.get throws IllegalArgumentException for a target of another class, and that
            // exception reaches the caller; a null target suits only static fields.
            return field.get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static Object readField(boolean fallback, Field field, Object target) {
        return read(fallback, field, target);
    }

    public static Object invokeField(boolean fallback, Field field, Object target) {
        return read(fallback, field, target);
    }

    /**
     * Per-thread state with one accessor (a MemberAccessBase) per class loader: the class loader
     * of the target for the first try, the thread's context class loader for the retry. The
     * accessor comes from the first of createState, newCache, createAccessor a subclass
     * overrides.
     */
    public static abstract class AbstractQueryState<H> {
        /**
         * Weak keys let an entry be dropped once its class loader is otherwise unreachable; the
         * bootstrap loader, null, is kept in bootAccessor instead.
         */
        private final Map<ClassLoader, H> byLoader = new WeakHashMap<>();
        private H bootAccessor;

        protected Object createState() {
            return newCache();
        }

        protected Object newCache() {
            return createMembers();
        }

        protected Object createMembers() {
            return createAccessor();
        }

        protected Object createAccessor() {
            return new MemberAccessBase();
        }

        @SuppressWarnings("unchecked")
        private H accessorForLoader(ClassLoader loader) {
            // WeakHashMap is not thread-safe, so lookup and insert share this lock, which also
            // keeps the accessor per loader unique.
            synchronized (byLoader) {
                H h = loader == null ? bootAccessor : byLoader.get(loader);
                if (h == null) {
                    // The cast is unchecked, so whatever createState or an override returns must
                    // be an H.
                    h = (H) createState();
                    if (loader == null) {
                        bootAccessor = h;
                    } else {
                        byLoader.put(loader, h);
                    }
                }
                return h;
            }
        }

        public H accessorForClass(Class<?> clazz, boolean fallback) {
            // With fallback the thread's context loader replaces the target's loader, and either
            // may be null, which gives the boot accessor. For example, a target loaded by loader A
            // on a thread whose context loader is B uses A first and B on the retry.
            ClassLoader loader = fallback ? Thread.currentThread().getContextClassLoader()
                    : (clazz == null ? null : clazz.getClassLoader());
            return accessorForLoader(loader);
        }

        public H accessorFor(Object target, boolean fallback) {
            return accessorForClass(target == null ? null : target.getClass(), fallback);
        }

        public H getCache(Object target, boolean fallback) {
            return accessorFor(target, fallback);
        }

        public H membersFor(Object target, boolean fallback) {
            return accessorFor(target, fallback);
        }

        public H membersFor(Class<?> clazz, boolean fallback) {
            return accessorForClass(clazz, fallback);
        }
    }
}
