package com.torrenex.agent.base.util.reflect;

/**
 * Calls a member found by reflection. A missing member returns null.
 */
public interface MemberInvoker {
    Object invoke(Object target, Object... args);
}
