package com.torrenex.agent.base.webservice;

import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.control.AbstractInterceptor;

import java.lang.reflect.Method;

/**
 * Target of the RMI probe: it tells a listener about each remote invocation and says how the
 * RMI streams link calls across JVMs (minimal, for the RMI streams and the RMI recorder).
 */
public class ExecutorTracker extends AbstractInterceptor {
    /**
     * Told when a remote invocation starts and ends.
     */
    public interface Listener {
        void onEnter(ProfilerServices options, Invocation invocation);

        void onExit(ProfilerServices options, Invocation invocation);
    }

    /**
     * One remote invocation: the invoked method, the transaction it started (0 for none) and its
     * outcome.
     */
    public static class Invocation {
        public Method method;
        public long transactionId;
        public Object outcome;

        public Invocation(Method method) {
            this.method = method;
        }
    }

    private final Listener listener;
    private final int markerId;
    private volatile int addressFormat;

    public ExecutorTracker(Listener listener, int markerId) {
        this.listener = listener;
        this.markerId = markerId;
    }

    public Listener getListener() {
        return listener;
    }

    public int getMarkerId() {
        return markerId;
    }

    private final ThreadLocal<Boolean> nextCall = new ThreadLocal<>();
    private final ThreadLocal<Object> callSite = new ThreadLocal<>();
    private static volatile ExecutorTracker rmi;

    /**
     * The tracker of the RMI probe, which the JDK's RMI call streams use (null before the agent's
     * start).
     */
    public static ExecutorTracker rmi() {
        return rmi;
    }

    public static void setRmi(ExecutorTracker tracker) {
        rmi = tracker;
    }

    /**
     * What the call stream read from the calling JVM for this thread's current RMI call: its span
     * context, an "RMI: host" address or null.
     */
    public Object getCallSite() {
        return callSite.get();
    }

    public void setCallSite(Object site) {
        callSite.set(site);
    }

    /**
     * Marks the next RMI call of this thread to be linked to the called JVM; the RMI probe does
     * this when a call is about to be sent.
     */
    public void linkNextCall() {
        nextCall.set(Boolean.TRUE);
    }

    /**
     * True once after linkNextCall while the probe tracks: the call stream then replaces the
     * call header with the marker id.
     */
    public boolean isSampling() {
        if (nextCall.get() == Boolean.TRUE) {
            nextCall.remove();
            return isTracking();
        }
        return false;
    }

    public int getAddressFormat() {
        return addressFormat;
    }

    public void setAddressFormat(int addressFormat) {
        this.addressFormat = addressFormat;
    }

    public void enter(Invocation invocation) {
        if (listener != null) {
            listener.onEnter(recorder(), invocation);
        }
    }

    public void exit(Invocation invocation) {
        if (listener != null) {
            listener.onExit(recorder(), invocation);
        }
    }
}
