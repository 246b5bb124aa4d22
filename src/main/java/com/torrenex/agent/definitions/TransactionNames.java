package com.torrenex.agent.definitions;

import org.objectweb.asm.Type;

/**
 * Default transaction names of instrumented types and methods.
 */
public class TransactionNames {
    /**
     * The dotted class name.
     */
    public static String forType(String className) {
        return className;
    }

    /**
     * The method name with the simple names of its parameter types, e.g. {@code run(String, int)}.
     */
    public static String forMethod(String className, String methodName, String methodDesc) {
        StringBuilder sb = new StringBuilder(methodName).append('(');
        Type[] args = Type.getArgumentTypes(methodDesc);
        for (int i = 0; i < args.length; i++) {
            if (i > 0)
                sb.append(", ");
            String name = args[i].getClassName();
            sb.append(name.substring(name.lastIndexOf('.') + 1));
        }
        return sb.append(')').toString();
    }
}
