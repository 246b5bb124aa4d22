package com.torrenex.agent.definitions.probes;

/**
 * A probe that applies to a method: which hooks it injects and what they pass on.
 */
public interface ProbeDefinition {
    boolean hooksEnter();

    boolean hooksExit();

    boolean hooksException();

    boolean appliesToStatic();

    /**
     * Whether a hook passes the instance, so the exception handler's frame must type {@code this}.
     */
    boolean usesInstance();

    /**
     * Whether the exception hook loads arguments, so the handler's frame must list them.
     */
    boolean usesArguments();
}
