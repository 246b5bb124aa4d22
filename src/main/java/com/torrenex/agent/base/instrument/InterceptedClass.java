package com.torrenex.agent.base.instrument;

import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.probe.InterceptionHandler;

import java.util.Set;

/**
 * A method to intercept together with how its calls are handed on: the handler method name (v),
 * the probe name (w), the argument indexes passed on (D), the flags (B), the argument replaced by
 * the handler's result (A), the registration id (u) and whether the return value is passed (x).
 * These field names are looked up by reflection and handed to native code.
 */
public class InterceptedClass extends InterceptionMethod {
    /** Flag bits: no return value passed, no enter / exit / exception hook, applies to subtypes,
     *  exception reported as exit, {@code this} passed to the exit hook. */
    public static final int NO_RETURN_VALUE = 0x100;
    public static final int NO_ENTER = 0x400;
    public static final int NO_EXIT = 0x800;
    public static final int NO_EXCEPTION = 0x1000;
    public static final int INHERITED = 0x2000;
    public static final int EXCEPTION_AS_EXIT = 0x4000;
    public static final int THIS_FOR_EXIT = 0x10000;

    private String v;
    private String w;
    private int[] D;
    private int B;
    private int A = -1;
    private int u;
    private boolean x;

    private int[] exitArguments;
    private boolean flagged;
    private boolean deferred;
    private boolean prepared;
    private String targetPath;
    private int probeId;
    private InterceptionHandler handler;
    private Set<InterceptionMethod> methods;

    public InterceptedClass(String className, String methodName, String signature, int flags) {
        super(className == null ? null : className.replace('.', '/'), methodName, signature);
        this.B = flags;
    }

    public InterceptedClass handler(String handlerName) {
        this.v = handlerName;
        return this;
    }

    public InterceptedClass withHandler(String handlerName) {
        return handler(handlerName);
    }

    public InterceptedClass hook(String handlerName) {
        return handler(handlerName);
    }

    public InterceptedClass probeName(String name) {
        this.w = name;
        return this;
    }

    public InterceptedClass named(String name) {
        return handler(name);
    }

    public InterceptedClass arguments(int[] indexes) {
        this.D = indexes;
        return this;
    }

    public InterceptedClass withArguments(int[] indexes) {
        return arguments(indexes);
    }

    public InterceptedClass withArgs(int... indexes) {
        return arguments(indexes);
    }

    public InterceptedClass withArgIndexes(int[] indexes) {
        return arguments(indexes);
    }

    public InterceptedClass entryArgs(int[] indexes) {
        return arguments(indexes);
    }

    public InterceptedClass entryArgs(int first, int second) {
        return arguments(new int[] {first, second});
    }

    public InterceptedClass exitArgs(int[] indexes) {
        this.exitArguments = indexes;
        return this;
    }

    public int[] getExitArguments() {
        return exitArguments;
    }

    public InterceptedClass replaceArgument(int index) {
        this.A = index;
        return this;
    }

    public InterceptedClass passReturnValue(boolean pass) {
        this.x = pass;
        return this;
    }

    public InterceptedClass flagged() {
        this.flagged = true;
        return this;
    }

    /**
     * Marks the entry as complete; a missing handler name defaults to the method name.
     */
    public InterceptedClass prepare() {
        if (v == null) {
            v = b;
        }
        prepared = true;
        return this;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public String getHandlerName() {
        return v;
    }

    public String getProbeName() {
        return w;
    }

    public int[] getArguments() {
        return D;
    }

    public int getFlags() {
        return B;
    }

    /**
     * Whether the method is also hooked in the subtypes of the class.
     */
    public boolean isInherited() {
        return (B & INHERITED) != 0;
    }

    /**
     * Whether the method is hooked when the hierarchy of a class can't be resolved.
     */
    public boolean matchesUnresolved() {
        return false;
    }

    public int getReplacedArgument() {
        return A;
    }

    public int getReplacementParameter() {
        return A;
    }

    public int[] getEnterParameters() {
        return D;
    }

    public int[] getExitParameters() {
        return exitArguments;
    }

    /**
     * Marks the hook as installed later, when its target class is defined.
     */
    public InterceptedClass deferred() {
        this.deferred = true;
        return this;
    }

    public boolean isDeferred() {
        return deferred;
    }

    public boolean isPassReturnValue() {
        return x;
    }

    public int getId() {
        return u;
    }

    public void setId(int id) {
        this.u = id;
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

    public InterceptionHandler getHandler() {
        return handler;
    }

    public void setHandler(InterceptionHandler handler) {
        this.handler = handler;
    }

    public void setInterceptor(InterceptionHandler interceptor) {
        this.handler = interceptor;
    }

    public Set<InterceptionMethod> getMethods() {
        return methods;
    }

    public void setMethods(Set<InterceptionMethod> methods) {
        this.methods = methods;
    }
}
