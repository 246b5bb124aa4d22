package com.torrenex.agent.base.instrument.hook.spec;

import org.objectweb.asm.commons.Method;

import java.util.List;

/**
 * A static handler method of the handler class and the arguments it is called with.
 */
public class HookSpec {
    private final Method method;
    private final List<HookArgument> arguments;

    public HookSpec(Method method, List<HookArgument> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    public Method getMethod() {
        return method;
    }

    public List<HookArgument> getArguments() {
        return arguments;
    }
}
