package com.torrenex.agent.base.control.types;

/**
 * Section kinds of a snapshot chunk.
 */
public enum SectionType {
    NONE, EVENTS, TELEMETRY, HOTSPOTS, CONTROL
}
