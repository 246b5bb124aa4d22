package com.torrenex.agent.base.control;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.concurrent.ProbeCallback;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.ConfigurableProbe;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.reflect.MemberAccessBase;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.util.collections.map.StringPool;

/**
 * Base of probe targets: a target knows its probe context (set when the context is built), its
 * meta data and whether tracking is on, and names the methods it intercepts.
 */
public abstract class AbstractInterceptor implements Interceptor, ConfigurableProbe {
    protected ProbeContext contextImpl;
    protected ProbeReader metaData;
    protected AbstractProbeRecorder recorder;
    protected ConfigurationElement configuration;
    protected volatile boolean enabled = true;
    protected ProbeCallback errorHandler;
    private volatile boolean tracking;

    protected AbstractInterceptor() {
    }

    /**
     * The callback that gives this target its call services and handles its failures.
     */
    public AbstractInterceptor withErrorHandler(ProbeCallback handler) {
        this.errorHandler = handler;
        return this;
    }

    public boolean isTracking() {
        return tracking;
    }

    public AbstractInterceptor tracking(boolean value) {
        this.tracking = value;
        return this;
    }

    /**
     * Adds a finished call of this target to the call caches.
     */
    protected void recordPayload(ProfilerServices services, CallRecord record, int kind) {
        if (record != null) {
            ProbeControl.recordCall(record);
        }
    }

    public ProbeContext getProbeContext() {
        return contextImpl;
    }

    @Override
    public Object getMetaData() {
        return metaData;
    }

    @Override
    public InterceptionMethod[] getInterceptionMethods() {
        return null;
    }

    @Override
    public void interceptionEnter(ProbeContext context, Object o, Class clazz, String className, String methodName, String signature, Object[] args) throws Throwable {
    }

    @Override
    public void interceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Object returnValue) throws Throwable {
    }

    @Override
    public void interceptionExceptionExit(ProbeContext context, Class clazz, String className, String methodName, String signature, Throwable error) throws Throwable {
    }

    @Override
    public void setContext(ProbeContext context) {
        this.contextImpl = context;
        this.metaData = context.getMetaData();
    }

    @Override
    public void setRecorder(AbstractProbeRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public String getOverrideTargetClassName(String className) {
        return null;
    }

    /**
     * Keeps the configuration; a state other than UNCHANGED switches tracking.
     */
    @Override
    public void setConfiguration(ConfigurationElement config, ConfigState state, boolean attach) {
        if (config != null) {
            this.configuration = config;
        }
        if (state != ConfigState.UNCHANGED) {
            enabled = state == ConfigState.ENABLED;
            tracking = enabled;
        }
    }

    @Override
    public ProbeState loadSpecial(DataReader reader, StringPool pool, SymbolTable table, int version) {
        return null;
    }

    /**
     * The services through which this target's calls are recorded: those of the error handler if
     * one is set, else those of the current thread.
     */
    public ProfilerServices recorder() {
        ProfilerServices services = errorHandler == null ? null : errorHandler.getOptions();
        return services != null ? services : CallContext.current();
    }

    public AbstractInterceptor getInterceptorRecorder() {
        return this;
    }

    /**
     * Per-thread state of a target: the call services of the thread (tracker) and the reflection
     * accessors per class loader.
     */
    public static class ThreadContext extends MemberAccessBase.AbstractQueryState<Object> {
        protected final AbstractInterceptor probe;
        public final ProfilerServices tracker;

        public ThreadContext(AbstractInterceptor probe) {
            this.probe = probe;
            this.tracker = probe != null ? probe.recorder() : CallContext.current();
        }
    }
}
