package com.torrenex.agent.base.core.api.model;

/**
 * The units of a probe's telemetry lines.
 */
public final class SampleKind {
    public static final int COUNT = 0;
    public static final int TIME = 1;

    private SampleKind() {
    }
}
