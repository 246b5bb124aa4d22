package com.torrenex.agent.base.instrument.hook;

import com.torrenex.agent.base.instrument.hook.spec.MethodSpec;

import org.objectweb.asm.Type;

/**
 * Names and descriptors shared by the generated hook classes.
 */
class HookSupport {
    static final String baseClass = Type.getInternalName(HookRuntime.class);
    /** Hook methods declare no exceptions; handler throwables are caught inside them. */
    static final String[] hookExceptions = null;

    /**
     * Return value (boxed, if passed), declaring class, then this (if passed).
     */
    static String getExitDescriptor(MethodSpec spec) {
        return "(" + (hasReturnValue(spec) ? "Ljava/lang/Object;" : "") + "Ljava/lang/Class;"
                + (spec.hasThisArgument() ? "Ljava/lang/Object;" : "") + ")V";
    }

    /**
     * Exception, declaring class, then this (if passed).
     */
    static String getExceptionDescriptor(MethodSpec spec) {
        return "(Ljava/lang/Throwable;Ljava/lang/Class;" + (spec.hasThisArgument() ? "Ljava/lang/Object;" : "") + ")V";
    }

    static boolean hasReturnValue(MethodSpec spec) {
        return spec.getDefinition().getReturnType() != null;
    }
}
