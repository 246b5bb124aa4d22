/*
 * Builds the built-in interceptors allowed by a technology filter and registers each under a probe
 * id. It then routes the enter, exit and exception callbacks from injected code to the interceptor
 * for that id. registerProbes fills the id map and the probeContexts array. The callbacks do
 * nothing until setProbeRecording(true), and they read the id map once recording is on, so
 * recording should be enabled only after registerProbes has run.
 */
package com.torrenex.agent.callee;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.hibernate.tracking.EclipseLinkProbe;
import com.torrenex.agent.base.instrumentation.interceptors.persistence.Hibernate4Instrumentation;
import com.torrenex.agent.base.hibernate.tracking.HibernateInstrumentation;
import com.torrenex.agent.base.instrumentation.interceptors.persistence.JpaInstrumentation;
import com.torrenex.agent.base.instrumentation.interceptors.persistence.OpenJpaInstrumentation;
import com.torrenex.agent.base.instrumentation.interceptors.persistence.PersistenceContext;
import com.torrenex.agent.base.instrument.InterceptedClass;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;
import com.torrenex.agent.base.probe.AbstractInterceptor;
import com.torrenex.agent.base.probe.InterceptionHandler;
import com.torrenex.agent.base.probe.InterceptorProbe;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.webservice.ExecutorTracker;
import com.torrenex.agent.base.instrumentation.interceptors.HbaseInterceptor;
import com.torrenex.agent.base.webservice.WebServiceInterceptor;
import com.torrenex.agent.base.concurrent.MBeanServerInterceptor;
import com.torrenex.agent.base.concurrent.ControllerInterceptor;
import com.torrenex.agent.base.concurrent.RemoteContextInterceptor;
import com.torrenex.agent.base.concurrent.ExecutorInterceptor;
import com.torrenex.agent.base.concurrent.ThreadWaitInterceptor;
import com.torrenex.agent.base.webservice.RunnableTracker;
import com.torrenex.agent.payload.ErrorHandlerAdapter;
import com.torrenex.agent.payload.NoopReporter;
import com.torrenex.agent.payload.RmiTransactionRegistry;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.recorders.LogLevelMonitor;
import com.torrenex.agent.recorders.OperationRecorder;
import com.torrenex.agent.recorders.SqlStatementRecorder;
import com.torrenex.agent.recorders.StatementRecorder;
import com.torrenex.agent.recorders.WebTransactionRecorder;
import com.torrenex.agent.integration.Technology;
import com.torrenex.agent.integration.Technology.TechnologyFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class TorrenexProbeCallee {
    /**
     * Used for two things: AbstractInterceptor.injectProbes receives it, and each intercepted
     * class's callee target path is derived from it.
     */
    public static final String TORRENEX_TARGET_PREFIX = "com.torrenex.agent.callee.";

    /**
     * Volatile so that a change made by the control thread is seen by instrumented threads. It
     * starts false, so callbacks return at once until recording is switched on.
     */
    private static volatile boolean probeRecording = false;
    /**
     * Probe id to interceptor map read by the three callbacks. It is replaced as a whole by
     * registerProbeInterceptions and is null before that.
     */
    private static IntKeyedRegistry<AbstractInterceptor> idToInstrumentationTarget;
    /**
     * Holds only the ProbeContext entries placed in the list passed to addProbeContexts:
     * persistence, JDBC, MongoDB, Cassandra and HBase. It excludes the servlet, RMI, WS and
     * executor contexts, which are added to the adapter list directly.
     */
    private static ProbeContext[] probeContexts;

    public static ProbeContext[] getProbeContexts() {
        return probeContexts;
    }

    public static void setProbeRecording(boolean probeState) {
        probeRecording = probeState;
    }

    /**
     * An unknown probe id is ignored. A Throwable from the handler is logged and swallowed, so the
     * intercepted method continues normally.
     */
    public static void __ejt_i_enter(int probeId, Class targetClass, String classInternalName, String method, String methodDesc, Object targetObject, Object[] args) {
        if (!probeRecording) {
            return;
        }
        final InterceptionHandler interceptionHandler = idToInstrumentationTarget.get(probeId);
        if (interceptionHandler != null) {
            try {
                interceptionHandler.enter(targetObject, targetClass, classInternalName, method, methodDesc, args);
            } catch (Throwable t) {
                AgentLog.logError(t);
            }
        }
    }

    /**
     * Exit counterpart of __ejt_i_enter. The return value comes first and is passed on last to the
     * handler; the same recording, unknown-id and error rules apply.
     */
    public static void __ejt_i_exit(Object result, int probeId, Class targetClass, String classInternalName, String method, String methodDesc) {
        if (!probeRecording) {
            return;
        }
        InterceptionHandler interceptionHandler = idToInstrumentationTarget.get(probeId);
        if (interceptionHandler != null) {
            try {
                interceptionHandler.exit(targetClass, classInternalName, method, methodDesc, result);
            } catch (Throwable t) {
                AgentLog.logError(t);
            }
        }
    }


    /**
     * The catch variable is named th because a catch parameter cannot reuse the name of the method
     * parameter t.
     */
    public static void __ejt_i_exception(Throwable t, int probeId, Class targetClass, String classInternalName, String method, String methodDesc) {
        if (!probeRecording) {
            return;
        }
        InterceptionHandler interceptionHandler = idToInstrumentationTarget.get(probeId);
        if (interceptionHandler != null) {
            try {
                interceptionHandler.exceptionExit(targetClass, classInternalName, method, methodDesc, t);
            } catch (Throwable th) {
                AgentLog.logError(th);
            }
        }
    }

    /**
     * Appends enabled ProbeContexts to the caller's list and returns a larger adapter list that
     * also holds the other interceptors. The controller interceptor, the executor probe and the
     * thread-wait reporter are added whatever the filter says. Every other entry depends on its
     * technology not being disabled.
     */
    public static List<AbstractInterceptor> addProbeContexts(List<ProbeContext> probeContexts, TechnologyFilter technologyFilter) {
        final ErrorHandlerAdapter errorHandler = new ErrorHandlerAdapter();
        // One PersistenceContext is shared by the persistence probe, the JDBC recorder and every
        // ORM instrumentation, so they all work on the same persistence state.
        final PersistenceContext hibernateContext = new PersistenceContext(false);
        // Built unconditionally, but it is added to the list, and used as the parent of the ORM
        // interceptors, only when PERSISTENCE is enabled.
        final ProbeContext persistenceProbe = new ProbeContext("builtin.PersistenceProbe", TelemetryProbe.class, hibernateContext, -14);
        if (!technologyFilter.isDisabled(Technology.PERSISTENCE)) {
            probeContexts.add(persistenceProbe);
        }
        if (!technologyFilter.isDisabled(Technology.JDBC)) {
            probeContexts.add(new ProbeContext("builtin.JdbcProbe", TelemetryProbe.class, new SqlStatementRecorder(hibernateContext),
                    -1));
        }
        if (!technologyFilter.isDisabled(Technology.MONGO_DB)) {
            probeContexts.add(new ProbeContext("builtin.MongoDbProbe", TelemetryProbe.class, new OperationRecorder(), -35));
        }
        if (!technologyFilter.isDisabled(Technology.CASSANDRA)) {
            probeContexts.add(new ProbeContext("builtin.CassandraProbe", TelemetryProbe.class, new StatementRecorder(), -36));
        }
        if (!technologyFilter.isDisabled(Technology.HBASE)) {
            probeContexts.add(new ProbeContext("builtin.HbaseProbe", TelemetryProbe.class, new HbaseInterceptor(), -37));
        }
        // Copying the list means the adapters start with the same contexts. Later additions go
        // only to adapters, so they never show up in probeContexts.
        final List<AbstractInterceptor> adapters = new ArrayList<AbstractInterceptor>(probeContexts);

        // Built even when REMOTE_EJB is disabled, because ExecutorInterceptor.install below
        // receives it as well.
        final RemoteContextInterceptor remoteContext = new RemoteContextInterceptor("__ejt.pcs");
        if (!technologyFilter.isDisabled(Technology.REMOTE_EJB)) {
            adapters.add(new InterceptorProbe(remoteContext
                .withErrorHandler(errorHandler)
                .tracking(true),
                        -34));
        }

        if (!technologyFilter.isDisabled(Technology.MBEAN)) {
            adapters.add(new NoopReporter(new MBeanServerInterceptor(), -39));
        }
        // Added regardless of the technology filter.
        adapters.add(new NoopReporter(new ControllerInterceptor(), -38));

        if (!technologyFilter.isDisabled(Technology.PERSISTENCE)) {
            if (!technologyFilter.isDisabled(Technology.HIBERNATE_3)) {
                // Each ORM instrumentation is wrapped in an InterceptorProbe tied to the shared
                // persistenceProbe.
                adapters.add(new InterceptorProbe(new HibernateInstrumentation(hibernateContext, true), persistenceProbe, -14));
            }

            if (!technologyFilter.isDisabled(Technology.HIBERNATE_4)) {
                adapters.add(new InterceptorProbe(new Hibernate4Instrumentation(hibernateContext, true), persistenceProbe, -15));
            }

            if (!technologyFilter.isDisabled(Technology.ECLIPSE_LINK)) {
                adapters.add(new InterceptorProbe(new EclipseLinkProbe(hibernateContext, true), persistenceProbe, -16));
            }

            if (!technologyFilter.isDisabled(Technology.OPEN_JPA)) {
                adapters.add(new InterceptorProbe(new OpenJpaInstrumentation(hibernateContext, true), persistenceProbe, -17));
            }

            // JPA instrumentation has no technology switch of its own; it is added whenever
            // PERSISTENCE is enabled.
            adapters.add(new InterceptorProbe(new JpaInstrumentation(hibernateContext, true), persistenceProbe, -18));
        }

        if (!technologyFilter.isDisabled(Technology.LOGGING)) {
            // Takes its probe id from NoopReporter.instanceCount rather than a fixed constant like
            // the other entries.
            adapters.add(new NoopReporter(new LogLevelMonitor(), NoopReporter.instanceCount));
        }

        if (!technologyFilter.isDisabled(Technology.SERVLET)) {
            adapters.add(new ProbeContext("builtin.ServletProbe", TelemetryProbe.class, WebTransactionRecorder.getInstance(), -4));
        }

        // The RMI tracker is created and published through ExecutorTracker.setRmi even when RMI is
        // disabled, because the executor interceptor below uses it.
        final ExecutorTracker rmiTracker = new ExecutorTracker(RmiTransactionRegistry.getInstance(), -259487595);
        ExecutorTracker.setRmi(rmiTracker);
        // its listener starts RMI transactions through the agent's transaction recorder
        rmiTracker.withErrorHandler(errorHandler);
        if (!technologyFilter.isDisabled(Technology.RMI)) {
            adapters.add(new ProbeContext("builtin.RmiProbe", TelemetryProbe.class, rmiTracker
                .tracking(true), -32));
        }

        // Like the RMI tracker, this one is built unconditionally because
        // ExecutorInterceptor.install needs it.
        final WebServiceInterceptor wsTracker = new WebServiceInterceptor("X-ejt-pws");
        if (!technologyFilter.isDisabled(Technology.WS)) {
            adapters.add(new ProbeContext("builtin.WsProbe", TelemetryProbe.class, wsTracker
                .tracking(true), -33));
        }

        // executor, AWT and SWT tasks continue the span of the submitting thread; the kinds are
        // switched on by enableKinds / enableFrom
        final ThreadWaitInterceptor threadWait = new ThreadWaitInterceptor();
        // install receives every tracker even when its own technology is switched off, so executor
        // tasks can still carry that context.
        final ExecutorInterceptor executors = ExecutorInterceptor.install(rmiTracker, wsTracker,
                new RunnableTracker("X-ejt-pws"), remoteContext, threadWait);
        final ProbeContext executorProbe = new ProbeContext("builtin.ExecutorProbe", TelemetryProbe.class, executors, -31);
        adapters.add(executorProbe);
        // Besides being returned in the adapter list, the executor probe is registered with the
        // ProbeControl state.
        com.torrenex.agent.base.control.ProbeControl.getState().register(executorProbe);
        // native waits (the JDK's watch service poller, SWT's Display.sleep) mark their thread blocked
        adapters.add(new NoopReporter(threadWait, -30));

        return adapters;
    }

    /**
     * Order matters here. First the adapters are built, then probes are injected with the callee
     * prefix, then probeContexts is published, and last the id map is filled. The returned
     * intercepted classes tell the instrumentation which methods to rewrite.
     */
    public static List<InterceptedClass> registerProbes(TechnologyFilter technologyFilter) {
        final List<ProbeContext> probeList = new ArrayList<ProbeContext>();
        final List<AbstractInterceptor> adapters = addProbeContexts(probeList, technologyFilter);
        AbstractInterceptor.injectProbes(adapters, TORRENEX_TARGET_PREFIX);
        TorrenexProbeCallee.probeContexts = probeList.toArray(new ProbeContext[probeList.size()]);
        return registerProbeInterceptions(adapters);
    }

    /**
     * Each interceptor is entered in the id map under its probe id. Each of its interception
     * methods becomes an InterceptedClass: an existing one is reused, otherwise a prepared one is
     * built. That class is pointed at the callee class path and tagged with the interceptor and
     * its probe id. An interceptor with no interception methods is still reachable by id but
     * contributes no classes.
     */
    private static List<InterceptedClass> registerProbeInterceptions(Collection<AbstractInterceptor> adapters) {
        final IntKeyedRegistry<AbstractInterceptor> idMap = new HashObjectMap<AbstractInterceptor>();
        final List<InterceptedClass> interceptorProbes = new ArrayList<InterceptedClass>();
        // register interceptor target
        for (AbstractInterceptor interceptor : adapters) {
            idMap.put(interceptor.getProbeId(), interceptor);
            final InterceptionMethod[] interceptionMethods2 = interceptor.getInterceptionMethods2();
            if (interceptionMethods2 != null) {
                for (InterceptionMethod method : interceptionMethods2) {
                    final InterceptedClass interceptedClass;
                    if (method instanceof InterceptedClass) {
                        interceptedClass = (InterceptedClass) method;
                    } else {
                        interceptedClass = new InterceptedClass(method.getClassName(), method.getMethodName(), method.getSignature(), 0).prepare();
                    }
                    // Converts the dotted callee name into a JVM internal name, e.g.
                    // com.torrenex.agent.callee.Foo becomes com/torrenex/agent/callee/Foo.
                    interceptedClass.setTargetPath(interceptor.getCalleeName(TORRENEX_TARGET_PREFIX).replace('.', '/'));
                    interceptedClass.setProbeId(interceptor.getProbeId());
                    interceptedClass.setInterceptor(interceptor);
                    interceptorProbes.add(interceptedClass);
                }
            }
        }

        // The new map is assigned only after it has been fully populated, rather than filled in
        // place in the live field.
        idToInstrumentationTarget = idMap;
        return interceptorProbes;
    }
}
