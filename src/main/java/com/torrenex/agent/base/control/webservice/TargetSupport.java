/*
 * Serves as the base for interceptor targets that also take probe configuration. It keeps the
 * probe context and recorder it is handed, builds its telemetry meta data from the subclass's
 * describeTelemetry on first request, and turns an exceptional exit into a normal exit. Subclasses
 * supply describeTelemetry, computeValues and interceptionExit, and fillTelemetry just forwards to
 * computeValues. The enabled switch is volatile, so a value written by setConfiguration is visible
 * to the threads running interceptions.
 */
package com.torrenex.agent.base.control.webservice;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.ConfigurableProbe;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.AbstractProbeRecorder;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.util.collections.map.StringPool;

/**
 * What the statement and operation targets share: the probe context and recorder they are given,
 * their meta data, and the switch the probe configuration sets.
 */
abstract class TargetSupport implements Interceptor, ConfigurableProbe {
    protected ProbeContext contextImpl;
    protected ProbeReader metaData;
    protected AbstractProbeRecorder recorder;
    /**
     * Starts true; in this class only setConfiguration writes it.
     */
    protected volatile boolean enabled = true;
    private final String telemetryName;

    TargetSupport(String telemetryName) {
        this.telemetryName = telemetryName;
    }

    protected abstract void describeTelemetry(ProbeReader snapshot);

    public abstract void computeValues(long[] snapshot, long[] computed);

    @Override
    public Object getMetaData() {
        // The reader is built and described once, then cached, and describeTelemetry runs before
        // the reader is stored in the field.
        if (metaData == null) {
            ProbeReader reader = new ProbeReader(telemetryName);
            describeTelemetry(reader);
            metaData = reader;
        }
        return metaData;
    }

    public void fillTelemetry(long[] scopeData, long[] values) {
        computeValues(scopeData, values);
    }

    @Override
    public abstract void interceptionExit(ProbeContext probe, Class clazz, String className, String methodName,
                                          String signature, Object returnValue);

    @Override
    public void interceptionExceptionExit(ProbeContext probe, Class clazz, String className, String methodName,
                                          String signature, Throwable error) {
        // The error is not passed on: the subclass sees an ordinary exit with a null return value.
        interceptionExit(probe, clazz, className, methodName, signature, null);
    }

    @Override
    public void setContext(ProbeContext context) {
        this.contextImpl = context;
    }

    @Override
    public void setRecorder(AbstractProbeRecorder recorder) {
        this.recorder = recorder;
    }

    @Override
    public String getOverrideTargetClassName(String className) {
        return null;
    }

    @Override
    public void setConfiguration(ConfigurationElement config, ConfigState state, boolean attach) {
        // UNCHANGED keeps the current switch, ENABLED turns it on, and any other state turns it
        // off.
        if (state != ConfigState.UNCHANGED) {
            enabled = state == ConfigState.ENABLED;
        }
    }

    @Override
    public ProbeState loadSpecial(DataReader reader, StringPool pool, SymbolTable table, int version) {
        return null;
    }
}
