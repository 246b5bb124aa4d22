package com.torrenex.agent.instrument;

/**
 * Recognizes the methods that the instrumentation adds to a class, such as the prefixed copies of
 * native methods, so that a class is known to be instrumented already.
 */
class InstrumentedMethodFilter {
    private static final String PREFIX = "__ejt_";

    static boolean matches(String internalName, int access, String name, String desc) {
        return name.startsWith(PREFIX);
    }
}
