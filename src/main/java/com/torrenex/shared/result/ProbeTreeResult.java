/*
 * Pairs a probe with the hot spots found for it as a REST API result; both are final and set only
 * by the constructor, while attributes go into the inherited map.
 */
package com.torrenex.shared.result;

import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.data.transactions.ProbeHotspots;

/**
 * The hot spots of one probe in a cursor's window.
 */
public class ProbeTreeResult extends ApiResult {

    private final ProbeHotspots hotspots;
    private final TorrenexProbe probe;

    public ProbeTreeResult(ProbeHotspots hotspots, TorrenexProbe probe) {
        this.hotspots = hotspots;
        this.probe = probe;
    }

    public ProbeHotspots getHotspots() {
        return hotspots;
    }

    public TorrenexProbe getProbe() {
        return probe;
    }
}
