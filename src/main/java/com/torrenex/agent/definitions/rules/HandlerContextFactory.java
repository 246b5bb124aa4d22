package com.torrenex.agent.definitions.rules;

/**
 * Creates the context that a definition's handler is created with: the instrumented class and the
 * class that declares the matching definition.
 */
public class HandlerContextFactory {

    /**
     * The class names a handler names its transactions after.
     */
    public static class Context {
        private final String className;
        private final String declaringClass;

        public Context(String className, String declaringClass) {
            this.className = className;
            this.declaringClass = declaringClass;
        }

        public String getClassName() {
            return className;
        }

        public String getDeclaringClass() {
            return declaringClass;
        }
    }

    /**
     * For definitions found on the class itself.
     */
    public Context create(String className) {
        return new Context(className, className);
    }

    /**
     * For definitions that may be declared on a supertype of the class.
     */
    public static class Scoped {
        public Context create(String className, String declaringClass) {
            return new Context(className, declaringClass);
        }
    }
}
