package com.torrenex.agent.base.event;

/**
 * Copies the argument objects of an event, so later changes of the caller's array do not change
 * the event.
 */
public class ArgumentCopier {
    private static volatile Object[] last;

    public static Object[] copy(Object[] args) {
        Object[] copy = args == null ? null : args.clone();
        last = copy;
        return copy;
    }

    public static Object[] getLast() {
        return last;
    }
}
