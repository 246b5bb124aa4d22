package com.torrenex.agent.definitions.probes;

import com.torrenex.agent.base.instrument.InterceptedClass;

/**
 * The probe of an interceptor's method: either calls the generic entry points of
 * TorrenexProbeCallee with the probe id, or, when the method names a hook, calls the hook methods of
 * the interceptor's callee class directly.
 */
public class InstanceProbe implements ProbeDefinition {
    private final InterceptedClass type;

    public InstanceProbe(InterceptedClass type) {
        this.type = type;
    }

    private boolean hasFlag(int flag) {
        return (type.getFlags() & flag) != 0;
    }

    public boolean isDirect() {
        return type.getHandlerName() != null && type.getTargetPath() != null;
    }

    /**
     * Indices of the arguments passed to the enter hook, null for all as one array.
     */
    public int[] enterArguments() {
        return type.getArguments();
    }

    /**
     * Index of the argument that the enter hook's value replaces, -1 for none.
     */
    public int replacedArgument() {
        return type.getReplacedArgument();
    }

    /**
     * Indices of the arguments passed to the exit and exception hooks, null for all as one array.
     */
    public int[] exitArguments() {
        return type.getExitArguments();
    }

    /**
     * Internal name of the callee class with the direct hooks.
     */
    public String directClass() {
        return type.getTargetPath();
    }

    public String directSuffix() {
        return type.getHandlerName();
    }

    public int originId() {
        return type.getProbeId();
    }

    public boolean exitOnException() {
        return hasFlag(InterceptedClass.EXCEPTION_AS_EXIT);
    }

    public boolean ignoresReturnValue() {
        return hasFlag(InterceptedClass.NO_RETURN_VALUE);
    }

    @Override
    public boolean hooksEnter() {
        return !hasFlag(InterceptedClass.NO_ENTER);
    }

    @Override
    public boolean hooksExit() {
        return !hasFlag(InterceptedClass.NO_EXIT);
    }

    /**
     * A direct probe reports an exception as an exit through its exception hook; the generic entry
     * points have no such form.
     */
    @Override
    public boolean hooksException() {
        if (hasFlag(InterceptedClass.NO_EXCEPTION))
            return false;
        return isDirect() || !exitOnException();
    }

    @Override
    public boolean appliesToStatic() {
        return true;
    }

    @Override
    public boolean usesInstance() {
        return isDirect() && hasFlag(InterceptedClass.THIS_FOR_EXIT);
    }

    @Override
    public boolean usesArguments() {
        return isDirect();
    }

    @Override
    public String toString() {
        return type.getClassName() + "." + type.getMethodName() + " -> " + originId();
    }
}
