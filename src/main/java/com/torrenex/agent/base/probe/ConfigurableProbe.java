/*
 * Lets a probe hand its target the shared context, its recorder and its configuration, and ask the
 * target for a replacement class name to instrument. loadSpecial reads probe-specific state from a
 * snapshot reader, and the returned ProbeState writes that state out again with the output's name
 * registry and time.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.control.NameEntry;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.snapshot.ProbeHandle;
import com.torrenex.agent.base.util.collections.map.StringPool;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A probe target that takes its context, recorder and configuration from the probe.
 */
public interface ConfigurableProbe {
    void setContext(ProbeContext context);

    void setRecorder(AbstractProbeRecorder recorder);

    String getOverrideTargetClassName(String className);

    void setConfiguration(ConfigurationElement config, ConfigState state, boolean attach);

    ProbeState loadSpecial(DataReader reader, StringPool pool, SymbolTable table, int version) throws IOException;

    /**
     * Probe-specific data read back from a snapshot and written again.
     */
    interface ProbeState {
        void write(DataOutputStream out, byte[] cache, ProbeRecorder.Location location, ProbeHandle handle,
                IntKeyedRegistry<NameEntry> names, long time) throws IOException;
    }
}
