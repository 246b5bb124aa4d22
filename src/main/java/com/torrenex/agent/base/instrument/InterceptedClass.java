package com.torrenex.agent.base.instrument;

/**
 * One method that an interceptor hooks: owner class (slashed or dotted), name, descriptor (null for
 * all overloads) and flags. Flag bits: 0x100 no return value, 0x400 no enter hook, 0x800 no exit
 * hook, 0x1000 no exception hook, 0x4000 exception reported as exit, 0x2000 applies to subtypes,
 * 0x10000 passes {@code this} to the exit hook.
 */
public class InterceptedClass {
    public static final int NO_RETURN_VALUE = 0x100;
    public static final int NO_ENTER = 0x400;
    public static final int NO_EXIT = 0x800;
    public static final int NO_EXCEPTION = 0x1000;
    public static final int INHERITED = 0x2000;
    public static final int EXCEPTION_AS_EXIT = 0x4000;
    public static final int THIS_FOR_EXIT = 0x10000;

    private String className;
    private final String methodName;
    private final String signature;
    private final int flags;
    private String targetPath;
    private int probeId;
    private Object interceptor;
    private String handler;
    private int[] arguments;

    public InterceptedClass(String className, String methodName, String signature, int flags) {
        this.className = className;
        this.methodName = methodName;
        this.signature = signature;
        this.flags = flags;
    }

    /**
     * Brings the class name into the slashed form of the class files.
     */
    public InterceptedClass prepare() {
        if (className != null)
            className = className.replace('.', '/');
        return this;
    }

    /**
     * Names the hook methods of the callee class that the method calls directly.
     */
    public InterceptedClass handler(String handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Indices of the arguments that are passed to the hooks.
     */
    public InterceptedClass arguments(int[] arguments) {
        this.arguments = arguments;
        return this;
    }

    public String getHandler() {
        return handler;
    }

    public int[] getArguments() {
        return arguments;
    }

    public String getClassName() {
        return className;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getSignature() {
        return signature;
    }

    public int getFlags() {
        return flags;
    }

    public boolean isInherited() {
        return (flags & INHERITED) != 0;
    }

    /**
     * Whether the method is hooked when the hierarchy of a class can't be resolved.
     */
    public boolean matchesUnresolved() {
        return false;
    }

    public String getTargetPath() {
        return targetPath;
    }

    public void setTargetPath(String targetPath) {
        this.targetPath = targetPath;
    }

    public int getProbeId() {
        return probeId;
    }

    public void setProbeId(int probeId) {
        this.probeId = probeId;
    }

    public Object getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(Object interceptor) {
        this.interceptor = interceptor;
    }
}
