package com.torrenex.agent.base.model.data.sampling;

import com.torrenex.agent.base.snapshot.SampleEntry;

/**
 * The kinds of telemetry samples as averaging sees them.
 */
public final class SampleKind {
    /**
     * A raw value of the probe's target; with flags set it is averaged at two decimals (weight
     * 100).
     */
    public static final int SCALED = SampleEntry.KIND_VALUE;

    private SampleKind() {
    }
}
