/*
 * One process-wide flag in a static volatile field, so a write from any thread is seen by later
 * reads on others.
 */
package com.torrenex.agent.base.control;

/**
 * State kept for an attached agent.
 */
public class AttachState {
    private static volatile boolean attached;

    public static void setAttached(boolean value) {
        attached = value;
    }

    public static boolean isAttached() {
        return attached;
    }

    public static void resetAttach() {
        attached = false;
    }
}
