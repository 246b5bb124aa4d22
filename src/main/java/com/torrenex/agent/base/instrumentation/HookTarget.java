package com.torrenex.agent.base.instrumentation;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A probe target whose intercepted methods name a hook key: the generated callee class of its
 * probe calls {@link #hook} with the values the injected code passes to the hook method
 * (enter: declaring class, this, arguments; exit: [return value,] declaring class, [this,]
 * arguments; exception: throwable, declaring class, [this,] arguments).
 */
public interface HookTarget {
    int ENTER = 0;
    int EXIT = 1;
    int EXCEPTION = 2;

    void hook(int phase, String key, boolean explicitArgs, Object[] values) throws Throwable;

    /**
     * Calls a handler method with the hook's values. A key "name_N" puts N first (as an int, or a
     * boolean N != 0). Surplus values are dropped: for enter hooks with chosen arguments the
     * instance, else the last ones; missing values are null (or 0 / false).
     */
    final class Invoker {
        private Invoker() {
        }

        public static Object invoke(Object target, Method handler, Object prefix, int phase, boolean explicitArgs,
                Object[] values) throws Throwable {
            Class<?>[] types = handler.getParameterTypes();
            List<Object> list = new ArrayList<Object>(values.length + 1);
            if (prefix instanceof String ? types.length > 0 && types[0] == String.class
                    : prefix != null && types.length > 0 && (types[0] == int.class || types[0] == boolean.class)) {
                list.add(prefix);
            } else if (prefix == null && types.length > 0 && (types[0] == int.class || types[0] == boolean.class)
                    && (values.length == 0 || !(values[0] instanceof Number || values[0] instanceof Boolean))) {
                // a handler that takes the number of "name_N" serves a key without one as N = 0
                list.add(Integer.valueOf(0));
            }
            int offset = list.size();
            list.addAll(Arrays.asList(values));
            if (list.size() > types.length && phase == ENTER && explicitArgs && list.size() > offset + 1) {
                list.remove(offset + 1);
            }
            Object[] args = new Object[types.length];
            for (int i = 0; i < types.length; i++) {
                Object v = i < list.size() ? list.get(i) : null;
                if (types[i] == boolean.class) {
                    v = v instanceof Integer ? Boolean.valueOf(((Integer) v).intValue() != 0) : v == null ? Boolean.FALSE : v;
                } else if (types[i] == int.class && v == null) {
                    v = Integer.valueOf(0);
                }
                args[i] = v;
            }
            try {
                return handler.invoke(target, args);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause();
            }
        }

        /**
         * Calls the handler named after the hook key: {@code <key>Enter} / {@code <key>Exit} for
         * the phases of a hook with both, else {@code <key>}; a key "a_b" calls
         * {@code aEnter("b", ...)}.
         */
        public static void invokeByName(Object target, int phase, String key, Object[] values) throws Throwable {
            String name = key;
            String prefix = null;
            int u = key.indexOf('_');
            if (u > 0) {
                name = key.substring(0, u);
                prefix = key.substring(u + 1);
            }
            String suffix = phase == ENTER ? "Enter" : phase == EXIT ? "Exit" : "Exception";
            Method handler = find(target.getClass(), name + suffix);
            if (handler == null && (phase != EXCEPTION)) {
                handler = find(target.getClass(), name);
            }
            if (handler != null) {
                invoke(target, handler, prefix, phase, false, values);
            }
        }

        private static Method find(Class<?> type, String name) {
            for (Method m : type.getMethods()) {
                if (m.getName().equals(name)) {
                    return m;
                }
            }
            return null;
        }

        /**
         * Splits "name_N" into name and N; null if the key has no number suffix.
         */
        public static Integer suffix(String key) {
            int u = key.lastIndexOf('_');
            if (u < 0 || u == key.length() - 1) {
                return null;
            }
            for (int i = u + 1; i < key.length(); i++) {
                if (!Character.isDigit(key.charAt(i))) {
                    return null;
                }
            }
            return Integer.valueOf(key.substring(u + 1));
        }

        public static String baseKey(String key) {
            return suffix(key) == null ? key : key.substring(0, key.lastIndexOf('_'));
        }
    }
}
