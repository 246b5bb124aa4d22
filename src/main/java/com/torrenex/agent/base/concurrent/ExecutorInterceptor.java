/*
 * Instruments executor, scheduled-executor, AWT InvocationEvent and SWT Display calls so that a
 * task handed to another thread carries a span ticket from the submitting call context. hook is
 * the single entry point. On the enter phase it routes by handler name to a wrapping method, and
 * that method's result replaces the task argument in values. On the leave phase it either lowers
 * the per-thread nesting depth or finishes a span. pushSpan and resetSpan let code holding this
 * interceptor start and finish a ticket's span on the running thread, sharing the per-thread entry
 * stack with the InvocationEvent path. Which kinds are recorded lives in enabledKinds, is set
 * through enableFrom, enableKinds or setConfiguration, and is forwarded to five tracker objects.
 */
package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.base.AgentBridge;
import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.api.options.ThreadRecordingOptions;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.ProbeControl.Ticket;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.base.webservice.RunnableTracker;
import com.torrenex.agent.base.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.instrumentation.HookTarget;
import com.google.common.collect.MapMaker;
import com.torrenex.agent.base.wrapper.CallableWrapper;
import com.torrenex.agent.base.wrapper.RunnableWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.annotation.CheckReturnValue;

public class ExecutorInterceptor extends AbstractInterceptor implements HookTarget
{

    /**
     * Holds the last instance created by install. It is volatile so that enableFrom and
     * enableKinds on any thread see it, and both do nothing while it is null.
     */
    private static volatile ExecutorInterceptor instance;

    private static final String submitName = "submit";

    private static final String invokeAllName = "invokeAll";

    private static final String invokeAnyName = "invokeAny";

    /**
     * Handler name for the callable overload of schedule. hook routes it to enterSubmitCallable,
     * not to enterSchedule.
     */
    private static final String scheduleName = "schedule";

    /**
     * Kind constants index enabledKinds, so each must stay below KIND_MAX (8).
     */
    public static final int KIND_NONE = 0;

    public static final int KIND_EXECUTE = 1;

    /**
     * KIND_SUBMIT has the same value 1 as KIND_EXECUTE, so both read and write one enabledKinds
     * flag.
     */
    public static final int KIND_SUBMIT = 1;

    public static final int KIND_INVOKE = 2;

    public static final int KIND_SCHEDULE = 3;

    public static final int KIND_REPEAT = 4;

    public static final int KIND_DISPLAY = 5;

    public static final int KIND_EVENT = 6;

    public static final int KIND_TIMER = 7;

    /**
     * KIND_MAX is the array length, not a kind, and passing it to isTracking would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int KIND_MAX = 8;

    /**
     * The five trackers only receive on/off flags, from applyTracking, which decides which kind
     * drives each one.
     */
    private final ExecutorTracker executorTracker;

    private final WebServiceInterceptor callableTracker;

    private final RunnableTracker runnableTracker;

    private final RemoteContextInterceptor scheduleTracker;

    private final ThreadWaitInterceptor eventTracker;

    /**
     * Maps a scheduled object to the ticket created at its construction. Keys are weak and, per
     * Guava, compared by identity, so an event that is never dispatched does not keep its ticket
     * alive. The map is static, so all instances and threads share it.
     */
    private static final Map<Object, Ticket> pendingSpans = new MapMaker().weakKeys().makeMap();

    /**
     * Per-kind on/off flags, all false until applyTracking runs. The array is also the lock for
     * applyTracking and setConfiguration.
     */
    private final boolean[] enabledKinds = new boolean[KIND_MAX];

    /**
     * Set once applyTracking has applied a list, whether enabling or disabling. After that,
     * setConfiguration ignores update-only configs.
     */
    private boolean configured = false;

    /**
     * Each thread gets its own ThreadState through initialValue, so depth and the span stack never
     * cross threads.
     */
    private ThreadLocal<ThreadState> threadState = new ThreadLocal<ThreadState>()
        {

            protected ThreadState newState()
            {
                return new ThreadState();
            }

            @Override
            protected ThreadState initialValue()
            {
                return newState();
            }
        };

    /**
     * Replaces any previously installed instance, and the static enable methods act on the
     * returned one.
     */
    public static ExecutorInterceptor install(final ExecutorTracker executorTracker,
            final WebServiceInterceptor callableTracker,
            final RunnableTracker runnableTracker,
            final RemoteContextInterceptor scheduleTracker,
            final ThreadWaitInterceptor eventTracker)
    {
        instance = new ExecutorInterceptor(executorTracker, callableTracker, runnableTracker,
                scheduleTracker, eventTracker);
        return instance;
    }

    private ExecutorInterceptor(final ExecutorTracker executorTracker,
            final WebServiceInterceptor callableTracker,
            final RunnableTracker runnableTracker,
            final RemoteContextInterceptor scheduleTracker,
            final ThreadWaitInterceptor eventTracker)
    {
        this.executorTracker = executorTracker;
        this.callableTracker = callableTracker;
        this.runnableTracker = runnableTracker;
        this.scheduleTracker = scheduleTracker;
        this.eventTracker = eventTracker;
    }

    /**
     * The ticket is tied to the current call context id. It may be null, in which case every
     * caller returns the task unwrapped or pushes no entry.
     */
    private static Ticket newSpan(final boolean active)
    {
        return ProbeControl.a(CallContext.current().contextId, active);
    }

    /**
     * Both the global agent switch and the kind's own flag must be on, and kind must lie in 0..7.
     */
    private boolean isTracking(final int kind)
    {
        return AgentBridge.isEnabled() && enabledKinds[kind];
    }

    /**
     * Finish the span last pushed on the current thread, if one was started.
     */
    private void endSpan()
    {
        final ThreadState state = threadState.get();
        // pop yields null both for an empty stack and for a pushed placeholder, so an untracked or
        // unmatched call finishes nothing.
        final PendingEntry entry = state.pop();
        if (entry != null)
        {
            // Finishes the span using the start time recorded by pushSpan or finishSpan.
            contextImpl.getRecorder().getSpans().finish(entry.startNanos, null);
        }
    }

    /**
     * Wrap the callables of an invocation if enabled.
     * 
     * @return The list of wrapped callables if enabled, otherwise the given collection
     */
    public Object wrapCallables(final Class caller, final Object object, final Collection<?> args, final Class desc)
    {
        final ThreadState state = threadState.get();
        // state.enter() runs first, so depth rises on every call even when nothing is wrapped, and
        // leaveInvokeAll must bring it back down. Only the outermost call on a thread wraps, so an
        // invokeAll that delegates to another executor is not wrapped twice.
        if (state.enter() && isTracking(KIND_INVOKE) && args != null && !args.isEmpty())
        {
            // One ticket is shared by the whole batch; for example, invokeAll of three callables
            // yields three wrappers over the same ticket.
            final Ticket ticket = newSpan(true);
            if (ticket != null)
            {
                // This new List replaces the caller's Collection in hook. Elements that are not
                // Callable are copied through unchanged, and order is kept.
                List<Object> callables = new ArrayList<Object>(args.size());
                for (Object argument : args)
                {
                    if (argument instanceof Callable)
                    {
                        callables.add(new CallableWrapper((Callable<?>) argument, ticket, this, KIND_INVOKE));
                    }
                    else
                    {
                        callables.add(argument);
                    }
                }
                return callables;
            }
        }
        // The collection comes back untouched when the call is nested, untracked, null or empty,
        // or when no ticket was issued.
        return args;
    }

    /**
     * Each leave method undoes the depth step taken by its enter path. exit stops at zero, so an
     * extra leave cannot make depth negative.
     */
    public void leaveInvokeAll(final Class caller)
    {
        threadState.get().exit();
    }

    public Object enterExecute(final Class caller, final Object object, final Object runnable, final Class desc)
    {
        return wrapRunnableAsync((Runnable) runnable, true);
    }

    public void leaveSubmitCallable(final Class caller)
    {
        threadState.get().exit();
    }

    public Object enterSubmitCallable(final Class caller, final Object object, final Object callable, final Class desc)
    {
        return wrapCallableAsync((Callable<?>) callable);
    }

    public void leaveSubmitRunnable(final Class caller)
    {
        threadState.get().exit();
    }

    public Object enterSubmitRunnable(final Class caller, final Object object, final Object runnable, final Class desc)
    {
        return wrapRunnableAsync((Runnable) runnable, false);
    }

    public void leaveInvokeAny(final Class caller)
    {
        threadState.get().exit();
    }

    public Object enterInvokeAny(final Class caller, final Object object, final Object callable, final Class desc)
    {
        return wrapCallableAsync((Callable<?>) callable);
    }

    public void leaveSchedule(final Class caller)
    {
        threadState.get().exit();
    }

    public Object enterSchedule(final Class caller, final Object object, final Object runnable, final Class desc)
    {
        return wrapRunnableAsync((Runnable) runnable, false);
    }

    public void leaveRepeat(final Class caller)
    {
        threadState.get().exit();
    }

    public void leaveDisplay(final Class caller)
    {
        threadState.get().exit();
    }

    public Object enterRepeat(final Class caller, final Object object, final Object runnable, final Class desc)
    {
        return wrapRunnableAsync((Runnable) runnable, false);
    }

    /**
     * Wrap a runnable whose execution will occur asynchronously, as an invocation.
     * 
     * @param runnable The object to wrap
     * @return The wrapped object.
     */
    @CheckReturnValue
    private Object wrapRunnableAsync(final Runnable runnable, final boolean store)
    {
        // Uses KIND_INVOKE, so execute, submit, schedule and repeat runnables all depend on the
        // invoke flag.
        return wrapRunnable(runnable, KIND_INVOKE);
    }

    /**
     * Wrap a callable whose execution will occur asynchronously, as an invocation.
     * 
     * @param callable The object to wrap
     * @return The wrapped object.
     */
    @CheckReturnValue
    private Object wrapCallableAsync(final Callable<?> callable)
    {
        // Uses KIND_INVOKE as well, so callables from submit and schedule follow the invoke flag.
        return wrapCallable(callable, KIND_INVOKE);
    }

    /**
     * Remember a new span for the scheduled object.
     * 
     * @param object The scheduled object
     */
    public void beginSpan(final Class caller, final Object object)
    {
        // Called after an InvocationEvent is constructed, and the ticket waits in pendingSpans
        // until dispatch. Beginning the same object twice replaces its earlier ticket.
        if (isTracking(KIND_SCHEDULE))
        {
            final Ticket ticket = newSpan(true);
            if (ticket != null)
            {
                pendingSpans.put(object, ticket);
            }
        }
    }

    /**
     * Start the span remembered for the scheduled object on the current thread.
     * 
     * @param object The scheduled object
     */
    public void finishSpan(final Class caller, final Object object)
    {
        final ThreadState state = threadState.get();
        PendingEntry entry = null;
        if (object != null && isTracking(KIND_SCHEDULE))
        {
            // remove makes each stored ticket serve one dispatch only, so a second dispatch of the
            // same event finds nothing and pushes null.
            final Ticket ticket = pendingSpans.remove(object);
            if (ticket != null)
            {
                // The entry records the ticket's count rather than a kind constant, and hasKind
                // later compares against that count.
                long startNanos = contextImpl.getRecorder().getSpans().start(ticket.toString(), KIND_SCHEDULE);
                entry = new PendingEntry(startNanos, ticket.getCount());
            }
        }
        // An entry or null is pushed on every call, so the endSpan at dispatch exit pops this
        // dispatch's entry and not an enclosing one.
        state.push(entry);
    }

    public void leaveDisplayEvent(final Class caller)
    {
        endSpan();
    }

    /**
     * SWT Display calls are wrapped under KIND_REPEAT and share the same depth counter as the
     * executor calls.
     */
    public Object enterDisplay(Class caller, final Object object, final Object runnable, final Class desc)
    {
        return wrapRunnable(runnable, KIND_REPEAT);
    }

    public void leaveSwing(final Class caller)
    {
        threadState.get().exit();
    }

    /**
     * Wrap a runnable so that its later execution continues a new span of the current context.
     * 
     * @param runnable The object to wrap
     * @return The wrapped object.
     */
    private Object wrapRunnable(final Object runnable, final int kind)
    {
        final ThreadState state = threadState.get();
        // An existing RunnableWrapper passes through, so a task resubmitted from inside a wrapper
        // is not wrapped again; depth still rises first.
        if (state.enter() && isTracking(kind) && runnable != null && !(runnable instanceof RunnableWrapper))
        {
            final Ticket ticket = newSpan(true);
            if (ticket != null)
            {
                // The wrapper keeps the ticket, this interceptor and the kind for when it runs.
                return new RunnableWrapper((Runnable) runnable, ticket, this, kind);
            }
            else
            {
                return runnable;
            }
        }
        else
        {
            return runnable;
        }
    }

    /**
     * Wrap a callable so that its later execution continues a new span of the current context.
     * 
     * @param callable The object to wrap
     * @return The wrapped object.
     */
    private Object wrapCallable(final Object callable, final int kind)
    {
        final ThreadState state = threadState.get();
        // Mirrors wrapRunnable for callables, skipping objects that are already CallableWrapper.
        if (state.enter() && isTracking(kind) && callable != null && !(callable instanceof CallableWrapper))
        {
            final Ticket ticket = newSpan(true);
            if (ticket != null)
            {
                return new CallableWrapper((Callable<?>) callable, ticket, this, kind);
            }
            else
            {
                return callable;
            }
        }
        else
        {
            return callable;
        }
    }

    /**
     * Start a span for the ticket on the current thread. An invocation is not started again if one of the same
     * ticket is already open; in that case, or when not tracking, an empty entry is pushed.
     * 
     * @param ticket The ticket of the span to start, may be null.
     */
    public void pushSpan(final Ticket ticket, final int kind)
    {
        final ThreadState threadState = this.threadState.get();
        PendingEntry entry = null;
        // Example: a KIND_INVOKE push with ticket count 7, while this thread's stack already holds
        // an entry with count 7, pushes null, so the span is not opened twice. Other kinds always
        // open when tracked.
        if (isTracking(kind) && (ticket != null) && (kind != KIND_INVOKE || !threadState.hasKind(ticket.getCount())))
        {
            // The span is started with KIND_SCHEDULE whatever kind was passed in.
            long startNanos = contextImpl.getRecorder().getSpans().start(ticket.toString(), KIND_SCHEDULE);
            entry = new PendingEntry(startNanos, ticket.getCount());
        }
        // Null is pushed when nothing started, which keeps each pushSpan paired with one resetSpan
        // pop.
        threadState.push(entry);
    }

    /**
     * Finish the span last pushed on the current thread.
     */
    public void resetSpan()
    {
        // Must follow its pushSpan on the same thread, because an extra call would finish the
        // entry of an enclosing push.
        endSpan();
    }

    /**
     * Return all methods defined by this interception.
     */
    public InterceptionMethod[] getInterceptionMethods()
    {
        // All executor entries share this flag value, while the Swing and SWT entries pass their
        // own values.
        final int flags = 24848;
        // Each entry gives the owner, method and JVM descriptor plus the handler key hook
        // dispatches on. arguments and replaceArgument select the parameter hook sees and swaps:
        // index 0 for most entries, and 1 for timerExec, whose runnable follows an int.
        return new InterceptionMethod[] {
        // Executors: Execute
                        new InterceptedClass("java/util/concurrent/Executor", "execute",
                                "(Ljava/lang/Runnable;)V", flags).handler("execute")
                                .arguments(new int[] { 0 })
                                .replaceArgument(0),
                        // Executors: Submit callable
                        new InterceptedClass("java/util/concurrent/ExecutorService", "submit",
                                "(Ljava/util/concurrent/Callable;)Ljava/util/concurrent/Future;", flags).handler(
                                "submit")
                                .arguments(new int[] { 0 })
                                .replaceArgument(0),
                        // Executors: Submit runnable with return value
                        new InterceptedClass(
                                "java/util/concurrent/ExecutorService",
                                "submit",
                                "(Ljava/lang/Runnable;Ljava/lang/Object;)Ljava/util/concurrent/Future;",
                                flags).handler("submitRunnable").arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: Submit runnable
                        new InterceptedClass("java/util/concurrent/ExecutorService", "submit",
                                "(Ljava/lang/Runnable;)Ljava/util/concurrent/Future;", flags).handler(
                                "submitRunnable").arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: InvokeAll
                        new InterceptedClass("java/util/concurrent/ExecutorService", "invokeAll",
                                "(Ljava/util/Collection;)Ljava/util/List;", flags).handler("invokeMany")
                                .arguments(new int[] { 0 })
                                .replaceArgument(0),
                        // Executors: InvokeAll timed
                        new InterceptedClass(
                                "java/util/concurrent/ExecutorService",
                                "invokeAll",
                                "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/util/List;",
                                flags).handler("invokeMany").arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: InvokeAny
                        new InterceptedClass("java/util/concurrent/ExecutorService", "invokeAny",
                                "(Ljava/util/Collection;)Ljava/lang/Object;", flags).handler("invokeMany")
                                .arguments(new int[] { 0 })
                                .replaceArgument(0),
                        // Executors: InvokeAny timed
                        new InterceptedClass(
                                "java/util/concurrent/ExecutorService",
                                "invokeAny",
                                "(Ljava/util/Collection;JLjava/util/concurrent/TimeUnit;)Ljava/lang/Object;",
                                flags).handler("invokeMany").arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: Scheduled runnable
                        new InterceptedClass(
                                "java/util/concurrent/ScheduledExecutorService",
                                "schedule",
                                "(Ljava/lang/Runnable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                                flags).handler("scheduleRunnable").arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: Scheduled callable
                        new InterceptedClass(
                                "java/util/concurrent/ScheduledExecutorService",
                                "schedule",
                                "(Ljava/util/concurrent/Callable;JLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                                flags).handler(scheduleName).arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: Periodic Execution
                        new InterceptedClass(
                                "java/util/concurrent/ScheduledExecutorService",
                                "scheduleAtFixedRate",
                                "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                                flags).handler("repeat").arguments(new int[] { 0 }).replaceArgument(0),
                        // Executors: Periodic Execution with Delay
                        new InterceptedClass(
                                "java/util/concurrent/ScheduledExecutorService",
                                "scheduleWithFixedDelay",
                                "(Ljava/lang/Runnable;JJLjava/util/concurrent/TimeUnit;)Ljava/util/concurrent/ScheduledFuture;",
                                flags).handler("repeat").arguments(new int[] { 0 }).replaceArgument(0),
                        // Swing: Init Invocation Event
                        new InterceptedClass(
                                "java/awt/event/InvocationEvent",
                                "<init>",
                                "(Ljava/lang/Object;ILjava/lang/Runnable;Ljava/lang/Object;Ljava/lang/Runnable;Z)V",
                                70656).handler("initInvocationEvent"),
                        // Swing: Dispatch event
                        new InterceptedClass("java/awt/event/InvocationEvent", "dispatch", "()V",
                                16384).handler("dispatchInvocationEvent"),
                        // SWT: Display async
                        new InterceptedClass("org/eclipse/swt/widgets/Display", "asyncExec",
                                "(Ljava/lang/Runnable;)V", 16384).handler("displayExec").arguments(
                                new int[] { 0 }).replaceArgument(0),
                        // SWT: Display sync
                        new InterceptedClass("org/eclipse/swt/widgets/Display", "syncExec",
                                "(Ljava/lang/Runnable;)V", 16384).handler("displayExec").arguments(
                                new int[] { 0 }).replaceArgument(0),
                        // SWT: Display timer
                        new InterceptedClass("org/eclipse/swt/widgets/Display", "timerExec",
                                "(ILjava/lang/Runnable;)V", 16384).handler("displayExec").arguments(
                                new int[] { 1 }).replaceArgument(1) };
    }

    /**
     * Binds the handler names of getInterceptionMethods to the enter and leave methods. The enter
     * value that replaces the call's argument is put back into values (after class and instance).
     */
    @Override
    public void hook(final int phase, final String key, final boolean explicitArgs, final Object[] values)
    {
        // Any phase other than ENTER is treated as leaving, and the caller is passed only on EXIT,
        // otherwise null.
        if (phase != ENTER)
        {
            final Class caller = phase == EXIT ? (Class) values[0] : null;
            if ("initInvocationEvent".equals(key))
            {
                // The InvocationEvent is values[1], so its span is remembered only once
                // construction has finished.
                beginSpan(caller, values[1]);
            }
            else if ("dispatchInvocationEvent".equals(key))
            {
                leaveDisplayEvent(caller);
            }
            else if ("invokeMany".equals(key))
            {
                leaveInvokeAll(caller);
            }
            else if ("displayExec".equals(key))
            {
                leaveDisplay(caller);
            }
            else
            {
                // The else branch covers execute, submit, submitRunnable, scheduleRunnable,
                // schedule and repeat, each of which only lowers depth.
                leaveSubmitRunnable(caller);
            }
            return;
        }
        final Class caller = (Class) values[0];
        final Object object = values[1];
        // Dispatch has no argument to replace, so it returns before reading values[2].
        if ("dispatchInvocationEvent".equals(key))
        {
            finishSpan(caller, object);
            return;
        }
        // For other keys the hooked argument sits at index 2, after caller and instance.
        final Object argument = values[2];
        final Object result;
        // Example: ExecutorService.submit(Callable) arrives with key "submit", and its callable is
        // wrapped and written back so the executor receives the wrapper.
        if ("execute".equals(key))
            result = enterExecute(caller, object, argument, null);
        else if ("submit".equals(key) || scheduleName.equals(key))
            result = enterSubmitCallable(caller, object, argument, null);
        else if ("submitRunnable".equals(key))
            result = enterSubmitRunnable(caller, object, argument, null);
        else if ("invokeMany".equals(key))
            result = wrapCallables(caller, object, (Collection<?>) argument, null);
        else if ("scheduleRunnable".equals(key))
            result = enterSchedule(caller, object, argument, null);
        else if ("repeat".equals(key))
            result = enterRepeat(caller, object, argument, null);
        else if ("displayExec".equals(key))
            result = enterDisplay(caller, object, argument, null);
        else
            result = argument;
        // The argument is written back even when unchanged, so an unknown key leaves it as it was.
        values[2] = result;
    }

    public static void enableFrom(final ThreadRecordingOptions options)
    {
        // The volatile is read once, so a concurrent install cannot switch the target partway
        // through.
        final ExecutorInterceptor inter = instance;
        if (options != null && inter != null)
        {
            // Each enabled option adds one kind, so options with every flag off yield an empty
            // list, which clears all kinds.
            final List<Integer> tracking = new ArrayList<Integer>();
            if (options.isExecuteEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_EXECUTE);
            }
            if (options.isInvokeEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_INVOKE);
            }
            if (options.isScheduleEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_SCHEDULE);
            }
            if (options.isRepeatEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_REPEAT);
            }
            if (options.isDisplayEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_DISPLAY);
            }
            if (options.isEventEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_EVENT);
            }
            if (options.isTimerEnabled())
            {
                tracking.add(ExecutorInterceptor.KIND_TIMER);
            }
            // Passes enable=true, so nothing changes unless the enabled flag is set.
            inter.applyTracking(tracking, true);
        }
    }

    /**
     * A null list is ignored, unlike an empty list, which turns every kind off.
     */
    public static void enableKinds(final List<Integer> tracking)
    {
        ExecutorInterceptor inter = instance;
        if (tracking != null && inter != null)
        {
            inter.applyTracking(tracking, true);
        }
    }

    private void applyTracking(final List<Integer> ids, final boolean enable)
    {
        // Uses the same lock as setConfiguration, which calls this method while holding it; Java
        // monitors are reentrant, so the nesting works.
        synchronized (enabledKinds)
        {
            // Disabling always proceeds, while enabling requires the enabled flag.
            if (!enable || enabled)
            {
                configured = true;
                // All flags are cleared first, so the list replaces the previous selection instead
                // of adding to it.
                for (int i = 0; i < enabledKinds.length; i++)
                {
                    enabledKinds[i] = false;
                }
                for (Integer id : ids)
                {
                    // Out-of-range ids such as 8 or -1 from configuration are skipped, and
                    // duplicates just set the same flag again.
                    if (id >= 0 && id < enabledKinds.length)
                    {
                        enabledKinds[id] = true;
                    }
                }
                // Each tracker receives one flag: display for executorTracker, timer for
                // callableTracker and runnableTracker, event for scheduleTracker, and execute
                // (shared with submit) for eventTracker.
                executorTracker.tracking(enabledKinds[ExecutorInterceptor.KIND_DISPLAY]);
                callableTracker.tracking(enabledKinds[ExecutorInterceptor.KIND_TIMER]);
                runnableTracker.tracking(enabledKinds[ExecutorInterceptor.KIND_TIMER]);
                scheduleTracker.tracking(enabledKinds[ExecutorInterceptor.KIND_EVENT]);
                eventTracker.tracking(enabledKinds[ExecutorInterceptor.KIND_EXECUTE]);
            }
        }
    }

    @Override
    public void setConfiguration(final ConfigurationElement config, final ConfigState state, final boolean updateConfig)
    {
        // The superclass handles the config first, and tracking is then applied under the
        // enabledKinds lock.
        super.setConfiguration(config, state, updateConfig);
        synchronized (enabledKinds)
        {
            if (state == ConfigState.DISABLED)
            {
                // Disabling clears every kind, sends false to all trackers and also sets
                // configured.
                applyTracking(Collections.<Integer> emptyList(), false);
            }
            else if ((!updateConfig || !configured) && (config instanceof TrackingConfig))
            {
                // A full configuration always applies its ids, but an update applies them only
                // while nothing has been configured yet. enableKinds acts on the installed
                // instance and ignores a null id list.
                enableKinds(((TrackingConfig) config).getIds());
            }
        }
    }

    /**
     * Per-thread nesting depth for the wrap calls plus a stack of entries for spans started on
     * this thread.
     */
    private static class ThreadState
    {
        int depth;

        ArrayList<PendingEntry> spans = new ArrayList<PendingEntry>(2);

        /**
         * Compares the argument with each entry's kind field, which holds a ticket count, and
         * skips null placeholders.
         */
        public boolean hasKind(int kind)
        {
            for (int i = 0; i < spans.size(); i++)
            {
                final PendingEntry entry = spans.get(i);
                if (entry != null && entry.kind == kind)
                {
                    return true;
                }
            }
            return false;
        }

        /**
         * Accepts null as a placeholder so that pushes and pops stay paired.
         */
        public void push(final PendingEntry state)
        {
            spans.add(state);
        }

        public PendingEntry pop()
        {
            int size = spans.size();
            if (size == 0)
            {
                return null;
            }
            else
            {
                return spans.remove(size - 1);
            }
        }

        /**
         * Returns true only for the outermost call: depth 0 returns true and becomes 1, and a
         * nested call sees 1 and returns false. Depth is incremented every time.
         */
        public boolean enter()
        {
            return depth++ == 0;
        }

        public void exit()
        {
            if (depth > 0)
            {
                depth--;
            }
        }
    }

    /**
     * The span start time and the count of the ticket that opened it.
     */
    private static class PendingEntry
    {
        long startNanos;

        /**
         * Holds ticket.getCount(), not a KIND constant.
         */
        int kind;

        private PendingEntry(long startNanos, int kind)
        {
            this.startNanos = startNanos;
            this.kind = kind;
        }
    }
}
