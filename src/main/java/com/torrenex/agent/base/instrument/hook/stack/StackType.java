package com.torrenex.agent.base.instrument.hook.stack;

/**
 * Base class of the generated entry classes, whose fields d0, d1, ... hold the values a call keeps
 * from its enter hook to its exit hook.
 */
public class StackType {
}
