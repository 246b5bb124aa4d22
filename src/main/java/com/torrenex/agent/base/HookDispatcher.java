/*
 * Routes an instrumented method's entry, normal exit and exceptional exit to the
 * InterceptionHandler registered for its probe id, and does nothing while the global switch is
 * off. Each call looks up the handler by id and silently skips ids that have no handler. Any
 * Throwable from a handler goes to ProbeControl.handleThrowable, so a handler failure never
 * propagates into the instrumented method.
 */
package com.torrenex.agent.base;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.probe.ProbeLookup;
import com.torrenex.agent.base.probe.InterceptionHandler;

/**
 * Dispatches method entry and exit calls to the proper InterceptionHandler.
 */
public class HookDispatcher {
    /**
     * Volatile, so a change made by setEnabled on one thread is seen by the instrumented threads.
     * It starts false, so nothing is dispatched until ProfilerAgent.initializeAttach switches it
     * on.
     */
    private static volatile boolean enabled = false;

    public static void setEnabled(boolean b) {
        enabled = b;
    }

    public static void onMethodEnter(int id, Class in, String method, String sig, String post, Object thiz, Object[] args) {
        if (!enabled) {
            return;
        }
        InterceptionHandler handler = ProbeLookup.handlerFor(id);
        if (handler != null) {
            try {
                handler.enter(thiz, in, method, sig, post, args);
            } catch (Throwable t) {
                ProbeControl.handleThrowable(t);
            }
        }
    }

    public static void onMethodExit(Object ret, int id, Class in, String method, String sig, String post) {
        if (!enabled) {
            return;
        }
        InterceptionHandler handler = ProbeLookup.handlerFor(id);
        if (handler != null) {
            try {
                handler.exit(in, method, sig, post, ret);
            } catch (Throwable t) {
                ProbeControl.handleThrowable(t);
            }
        }
    }

    public static void onMethodThrow(Throwable thrown, int id, Class in, String method, String sig, String post) {
        if (!enabled) {
            return;
        }
        InterceptionHandler handler = ProbeLookup.handlerFor(id);
        if (handler != null) {
            try {
                handler.exceptionExit(in, method, sig, post, thrown);
            } catch (Throwable t) {
                ProbeControl.handleThrowable(t);
            }
        }
    }
}
