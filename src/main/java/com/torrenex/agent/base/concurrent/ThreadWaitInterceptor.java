package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.AgentFiles;
import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.ThreadOwnerTracker;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.probe.annotation.InterceptedMethods;
import com.torrenex.agent.base.probe.annotation.MethodInfo;
import com.torrenex.agent.base.probe.annotation.TypeKind;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrumentation.HookTarget;

@InterceptedMethods(methods = { @MethodInfo(name = "setName", modifiers = 6144, parameterType = TypeKind.OBJECT,
        returnType = TypeKind.VOID),
        @MethodInfo(name = "sleep", returnType = TypeKind.VOID),
        @MethodInfo(name = "start", modifiers = 6144) })
public class ThreadWaitInterceptor extends AbstractInterceptor implements HookTarget {

    // Evaluated once when the interceptor is created. The thread filter in recordThreadName
    // applies only on macOS.
    private final boolean enabled = AgentFiles.isMacOS();

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        //@formatter:off
        return new InterceptionMethod[] {
            new InterceptedClass("org/eclipse/swt/widgets/Display", "sleep", "()Z", 16640)
                .probeName("nativeSleep").hook("nativeSleep"),
            new InterceptedClass("sun/nio/fs/LinuxWatchService$Poller", "run", "()V", 16640)
                .probeName("nativeSleep").hook("nativeSleep")
        };
        //@formatter:on
    }

    /**
     * The probe name of the entries is their hook key: "nativeSleep" marks the thread on enter and
     * clears the mark on exit (an exception is reported as exit, flags 16640) or exception.
     */
    @Override
    public void hook(final int phase, final String key, final boolean explicitArgs, final Object[] values) {
        if ("nativeSleep".equals(key)) {
            if (phase == ENTER) {
                markThreadFlag((Class<?>) values[0], values[1]);
            } else if (phase == EXIT) {
                clearThreadFlag((Class<?>) values[0]);
            } else {
                clearFlagOnError((Throwable) values[0], (Class<?>) values[1]);
            }
        }
    }

    /**
     * Callback, marks the current thread as blocked on a native call.
     * @param type The interceptor type that triggered the event
     * @param destination The object on which the sleep is performed
     */
    public void markThreadFlag(final Class<?> type, final Object destination) {
        ThreadOwnerTracker.a(Thread.currentThread(), true);
    }

    /**
     * Callback, clears the blocked flag.
     * @param type The interceptor type that triggered the event
     */
    public void clearThreadFlag(final Class<?> type) {
        ThreadOwnerTracker.a(Thread.currentThread(), false);
    }

    /**
     * Callback, clears the blocked flag (method threw exception).
     * @param error The error
     * @param type The interceptor type that triggered the event
     */
    public void clearFlagOnError(final Throwable error, final Class<?> type) {
        // Without this, the flag would stay set after a native wait ends by throwing, and the
        // thread would keep showing as blocked.
        clearThreadFlag(type);
    }

    /**
     * Callback, signals that a section begins.
     * @param type The interceptor type that triggered the event
     * @param handle The intercepted object
     */
    public void beginSection(final Class<?> type, final Object handle) {
        ProfilerAgent.setAgentFlags(2);
    }

    /**
     * Callback, signals that a section has ended.
     * @param type The interceptor type that triggered the event
     */
    public void endSection(final Class<?> type) {
        ProfilerAgent.initNative();
    }

    /**
     * Callback, records the thread name.
     * @param type The interceptor type that triggered the event
     * @param target The thread
     * @param name The thread's name
     */
    public void recordThreadName(final Class<?> type, final Thread target, final String name) {
        // On macOS, a null target, a thread in the "system" group, or a thread whose name starts
        // with "AppKit" is not recorded. On other systems every call is forwarded, including one
        // with a null target.
        if (enabled && ((target == null) || ((target.getThreadGroup() != null)
                && "system".equals(target.getThreadGroup().getName()))
                || ((target.getName() != null) && target.getName().startsWith("AppKit")))) {
            return;
        }
        ProfilerAgent.a(target, name);
    }

    /**
     * Callback, records the object together with the current context's record if tracking.
     * @param name The interceptor type that triggered the event
     * @param record The intercepted object
     */
    public void recordSpanName(final Class<?> name, final Object record) {
        // Stays null when not tracking or when no record could be allocated. The object is still
        // passed to recordSpan in that case.
        String spanName = null;
        if (isTracking()) {
            final ProbeControl.Ticket t = ProbeControl.a(CallContext.current().contextId, true);
            if (t != null) {
                t.setCount(1);
                spanName = t.toString();
            }
        }
        ProfilerAgent.a(record, spanName);
    }

}
