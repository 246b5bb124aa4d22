/*
 * Dispatches hook calls by key. The static table maps each base key to handler method names
 * indexed by phase (0 enter, 1 exit, 2 exception). handlerFor finds the public method with that
 * name on the concrete class by reflection and caches it, and hook passes it to Invoker together
 * with the key's suffix. Subclasses fill the four interception groups, which
 * getInterceptionMethods concatenates, and each probe builds its own PersistenceRecorder on the
 * context it is given.
 */
package com.torrenex.agent.base.hibernate.tracking;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.instrumentation.HookTarget;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the persistence probes. A probe lists its interceptions (query and tracking methods);
 * each names a hook key, and a call of the hook reaches the probe's handler method for that key
 * and phase (enter, exit, exception).
 */
public abstract class ProbeBase implements Interceptor, HookTarget {
    /**
     * Whether the EclipseLink query API is the old one (executeUpdate handled like a read).
     */
    public static final boolean LEGACY_API = false;

    public static final Class[] CLASSES_NO_PARAMETERS = new Class[0];

    /**
     * Hook key (without a "_N" suffix) to the handler methods for enter, exit and exception.
     */
    private static final Map<String, String[]> HANDLERS = new HashMap<String, String[]>();

    static {
        // Hibernate
        handlers("query", "recordEntityAction", "recordStatementExit", "recordStatementError");
        handlers("classicQuery", "recordAction", "recordActionExit", "recordActionError");
        handlers("criteria", "recordCriteria", "recordCriteriaExit", "recordBatchError");
        handlers("execute", "recordExecute", "recordExecuteExit", "recordExecuteError");
        handlers("load", "recordBatchEntry", "recordBatchExit", "recordExecuteError");
        // A null enter handler means these keys dispatch only on exit and exception.
        handlers("autoFlush", null, "recordFlushExit", "recordFlushError");
        handlers("flushEverything", null, "recordFlushExit", "recordFlushError");
        // Cascade uses one handler for both the normal and the exceptional exit.
        handlers("cascade", "recordCascade", "cascadeExit", "cascadeExit");
        // Keys with only an enter handler do nothing in hook on their exit or exception phases.
        handlers("addAction", "recordFindEntity", null, null);
        handlers("onFlushEntity", "recordFlushEntity", null, null);
        handlers("entityIs", "recordLoadEntity", null, null);
        handlers("addToBatch", "enableBatching", null, null);
        // Batching is switched off on both a normal and an exceptional exit of the batch
        // execution.
        handlers("doExecuteBatch", null, "disableBatching", "disableBatching");
        handlers("collectionAdd", "recordCollectionEntry", null, null);
        handlers("collectionAddAll", "recordCollectionEntries", null, null);
        handlers("mapPut", "recordPairEntries", null, null);
        handlers("mapPutAll", "recordMapEntries", null, null);
        handlers("initializeEntity", "recordEntityPut", null, null);
        // EclipseLink
        handlers("executeRead", "beginCapture", "finishQuery", "finishQueryOnError");
        // executeUpdate shares every handler with executeRead.
        handlers("executeUpdate", "beginCapture", "finishQuery", "finishQueryOnError");
        handlers("preQueryFlush", "beforeFlush", null, "onException");
        handlers("basicExecuteCall", "traceCall", "endCall", "clearCallState");
        handlers("appendCall", "enqueueCall", "completePending", "discardPending");
        handlers("executeBatched", null, "finishQuery", "finishQueryOnError");
        // The same endStatement handler closes the mapping on both exit paths.
        handlers("manyToMany", "traceMapping", "endStatement", "endStatement");
        handlers("populateAttributes", "registerEntityPair", null, null);
        handlers("registerNewClone", "registerEntityPair", null, null);
        handlers("discoverAndPersist", "registerEntity", null, null);
        handlers("addDataModEvent", "recordRemovedObject", null, null);
        handlers("performDataModEvent", "finishRemovedObject", null, null);
        handlers("updateOrigin", "mapEntityKeys", null, null);
        handlers("put", "linkEntityKeys", null, null);
    }

    /**
     * The array order fixes the phase index; registering a key a second time replaces its earlier
     * entry.
     */
    private static void handlers(String key, String enter, String exit, String exception) {
        HANDLERS.put(key, new String[] {enter, exit, exception});
    }

    protected final ProbeContext contextImpl;
    protected final PersistenceRecorder recorder;
    private final boolean initiallyDisabled;
    /**
     * Caches handler names to Method per instance, because lookups run on the concrete subclass; a
     * concurrent map lets hook calls on several threads read and fill it.
     */
    private final Map<String, Method> methods = new ConcurrentHashMap<String, Method>();

    protected ProbeBase(ProbeContext contextImpl, boolean initiallyDisabled) {
        this.contextImpl = contextImpl;
        this.initiallyDisabled = initiallyDisabled;
        // The recorder is built on the same shared context the probe keeps.
        this.recorder = new PersistenceRecorder(contextImpl);
    }

    public boolean isInitiallyDisabled() {
        return initiallyDisabled;
    }

    protected ProbeContext.ThreadContext currentContext() {
        return contextImpl.currentContext();
    }

    /**
     * Returns the same calling-thread state as currentContext.
     */
    protected ProbeContext.ThreadContext getThreadContext() {
        return contextImpl.currentContext();
    }

    /**
     * Empty by default, and a subclass overrides whichever groups it intercepts.
     */
    public InterceptionMethod[] getQueryMethods() {
        return new InterceptionMethod[0];
    }

    public InterceptionMethod[] getTrackedMethods() {
        return new InterceptionMethod[0];
    }

    public InterceptionMethod[] getQueryHooks() {
        return new InterceptionMethod[0];
    }

    public InterceptionMethod[] getEntityHooks() {
        return new InterceptionMethod[0];
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        // The groups are joined in a fixed order (query methods, tracked methods, query hooks,
        // entity hooks), and duplicates are kept.
        List<InterceptionMethod> all = new ArrayList<InterceptionMethod>();
        all.addAll(Arrays.asList(getQueryMethods()));
        all.addAll(Arrays.asList(getTrackedMethods()));
        all.addAll(Arrays.asList(getQueryHooks()));
        all.addAll(Arrays.asList(getEntityHooks()));
        return all.toArray(new InterceptionMethod[all.size()]);
    }

    @Override
    public Object getMetaData() {
        return null;
    }

    /**
     * The handler of a hook key and phase, null if the key has none.
     */
    Method handlerFor(String key, int phase) {
        // The key is reduced with Invoker.baseKey before lookup; for example, "execute" with phase
        // 1 gives "recordExecuteExit". An unknown key or a null slot yields null, and a phase
        // outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        String[] names = HANDLERS.get(Invoker.baseKey(key));
        String name = names == null ? null : names[phase];
        if (name == null) {
            return null;
        }
        Method m = methods.get(name);
        if (m == null) {
            // getMethods lists only public methods, inherited ones included, so a handler must be
            // public; with overloads, the first one listed is used, and that order is unspecified.
            for (Method candidate : getClass().getMethods()) {
                if (candidate.getName().equals(name)) {
                    m = candidate;
                    break;
                }
            }
            // A name with no matching method is not cached, so it is searched again on every call.
            if (m == null) {
                return null;
            }
            // Two threads may both search on a first call; each stores the same method.
            methods.put(name, m);
        }
        return m;
    }

    @Override
    public void hook(int phase, String key, boolean explicitArgs, Object[] values) throws Throwable {
        Method handler = handlerFor(key, phase);
        if (handler != null) {
            // The key's suffix travels with the phase and values, so the handler can tell apart
            // hooks that share a base key.
            Invoker.invoke(this, handler, Invoker.suffix(key), phase, explicitArgs, values);
        }
    }

    /**
     * The calls of the persistence probes come through the hook methods of the probe's callee
     * class (the interceptions name hook keys), not through these entry points.
     */
    @Override
    public void interceptionEnter(com.torrenex.agent.base.probe.ProbeContext context, Object o, Class clazz, String className, String methodName, String signature, Object[] args) {
    }

    @Override
    public void interceptionExit(com.torrenex.agent.base.probe.ProbeContext context, Class clazz, String className, String methodName, String signature, Object returnValue) {
    }

    /**
     * Exceptions reach the probe only through hook, with phase 2.
     */
    @Override
    public void interceptionExceptionExit(com.torrenex.agent.base.probe.ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable error) {
    }
}
