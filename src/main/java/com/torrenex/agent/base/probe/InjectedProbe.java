package com.torrenex.agent.base.probe;

/**
 * Marks a target whose callee class has a public static field "probe" set to it.
 */
public interface InjectedProbe {
}
