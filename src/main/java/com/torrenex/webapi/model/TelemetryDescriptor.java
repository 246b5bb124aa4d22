package com.torrenex.webapi.model;

/**
 * A telemetry the REST API serves; name is the selector that finds it again, so it carries the
 * prefix of its kind.
 */
public class TelemetryDescriptor {

    public enum DescriptorKind {
        BASE(""), PROBE("probe:"), DEVOPS("devops:"), MBEAN("mbean:");

        private final String prefix;

        DescriptorKind(String prefix) {
            this.prefix = prefix;
        }

        public String getPrefix() {
            return prefix;
        }
    }

    public final String name;
    public final DescriptorKind kind;
    public final String verbose;

    public TelemetryDescriptor(String name, DescriptorKind kind, String verbose) {
        this.name = kind.getPrefix() + name;
        this.kind = kind;
        this.verbose = verbose;
    }
}
