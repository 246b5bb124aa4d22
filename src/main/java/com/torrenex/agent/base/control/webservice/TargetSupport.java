package com.torrenex.agent.base.control.webservice;

import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.ConfigurableProbe;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeRecorder2;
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
    protected ProbeRecorder2 recorder;
    protected volatile boolean enabled = true;

    @Override
    public void setContext(ProbeContext context) {
        this.contextImpl = context;
    }

    @Override
    public void setRecorder(ProbeRecorder2 recorder) {
        this.recorder = recorder;
    }

    @Override
    public String getOverrideTargetClassName(String className) {
        return null;
    }

    @Override
    public void setConfiguration(ConfigurationElement config, ConfigState state, boolean attach) {
        if (state != ConfigState.UNCHANGED) {
            enabled = state == ConfigState.ENABLED;
        }
    }

    @Override
    public ProbeState loadSpecial(DataReader reader, StringPool pool, SymbolTable table, int version) {
        return null;
    }
}
