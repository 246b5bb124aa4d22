package com.torrenex.agent.base.probe.config;

/**
 * Whether a configuration change enables, disables or leaves a probe as it is.
 */
public enum ConfigState {
    UNCHANGED, ENABLED, DISABLED
}
