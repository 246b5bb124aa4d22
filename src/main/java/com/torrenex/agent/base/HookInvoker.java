/*
 * Gives instrumented code fixed-arity entry points into HookCore's eight-parameter invoke. The
 * overloads cover zero to five extra arguments and fill the unused slots with null, so callers
 * with up to five arguments need no array. Longer argument lists go through the array overload.
 * Every method, flushHooks included, catches any Throwable and hands it to
 * ProbeControl.handleThrowable, so a failing hook never reaches the instrumented caller.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.control.ProbeControl;

/**
 * Forwards hook calls to HookCore and reports failures to the probe control.
 */
public class HookInvoker {
    public static void invoke(int id, Class cl, Object thiz) {
        try {
            HookCore.invoke(id, cl, thiz, null, null, null, null, null);
        } catch (Throwable t) {
            ProbeControl.handleThrowable(t);
        }
    }

    public static void invoke(int id, Class cl, Object thiz, Object o1) {
        try {
            HookCore.invoke(id, cl, thiz, o1, null, null, null, null);
        } catch (Throwable t) {
            ProbeControl.handleThrowable(t);
        }
    }

    public static void invoke(int id, Class cl, Object thiz, Object o1, Object o2) {
        try {
            HookCore.invoke(id, cl, thiz, o1, o2, null, null, null);
        } catch (Throwable t) {
            ProbeControl.handleThrowable(t);
        }
    }

    public static void invoke(int id, Class cl, Object thiz, Object o1, Object o2, Object o3) {
        try {
            HookCore.invoke(id, cl, thiz, o1, o2, o3, null, null);
        } catch (Throwable t) {
            ProbeControl.handleThrowable(t);
            t.printStackTrace();
        }
    }

    public static void invoke(int id, Class cl, Object thiz, Object o1, Object o2, Object o3, Object o4) {
        try {
            HookCore.invoke(id, cl, thiz, o1, o2, o3, o4, null);
        }  catch (Throwable t) {
            ProbeControl.handleThrowable(t);
        }
    }

    public static void invoke(int id, Class cl, Object thiz, Object o1, Object o2, Object o3, Object o4, Object o5) {
        try {
            HookCore.invoke(id, cl, thiz, o1, o2, o3, o4, o5);
        }  catch (Throwable t) {
            ProbeControl.handleThrowable(t);
        }
    }

    /**
     * Overload for argument lists longer than five, which HookCore receives as one array instead
     * of separate slots.
     */
    public static void invoke(int id, Class cl, Object thiz, Object[] rest) {
        try {
            HookCore.invoke(id, cl, thiz, rest);
        } catch (Throwable t) {
            ProbeControl.handleThrowable(t);
        }
    }

    /**
     * Same failure handling as the invoke overloads; HookCore.flushHooks errors are reported to
     * the probe control and printed.
     */
    public static void flushHooks() {
        try {
            HookCore.flushHooks();
        } catch (Throwable t) {
            ProbeControl.handleThrowable(t);
            t.printStackTrace();
        }
    }
}
