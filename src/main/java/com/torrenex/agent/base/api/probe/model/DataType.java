package com.torrenex.agent.base.api.probe.model;

/**
 * Type codes of snapshot data descriptors.
 */
public enum DataType {
    ZERO, ONE, TWO, THREE, FOUR, FIVE, SIX, SEVEN, EIGHT, NINE
}
