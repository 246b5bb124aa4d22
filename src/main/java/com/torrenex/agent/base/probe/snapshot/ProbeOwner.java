package com.torrenex.agent.base.probe.snapshot;

import com.torrenex.agent.base.probe.ConfigurableProbe;

/**
 * A target that belongs to a configurable probe.
 */
public interface ProbeOwner {
    ConfigurableProbe getProbe();
}
