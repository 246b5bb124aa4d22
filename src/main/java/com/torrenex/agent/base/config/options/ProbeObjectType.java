package com.torrenex.agent.base.config.options;

/**
 * What kind of object a tracked probe value belongs to.
 */
public enum ProbeObjectType {
    CLASS, INSTANCE, STRING
}
