package com.torrenex.data.vmdata;

/**
 * The built-in telemetries of the server. Probe telemetries are stored under the main id of their
 * probe (getProbeMainId).
 */
public enum Telemetry {
    TRANSACTIONS("transactions", "Transactions"),
    WEB_REQUESTS("webRequests", "Web Requests"),
    CONNECTIONS("connections", "Connections"),
    CUSTOM("custom", "Custom");

    private static final String PROBE_PREFIX = "probe.";

    private final String mainId;
    private final String name;

    Telemetry(String mainId, String name) {
        this.mainId = mainId;
        this.name = name;
    }

    public String getMainId() {
        return mainId;
    }

    /**
     * The selector of this telemetry in the REST API.
     */
    public String getExportDescriptor() {
        return mainId;
    }

    public static String getProbeMainId(String probeName) {
        return PROBE_PREFIX + probeName;
    }

    @Override
    public String toString() {
        return name;
    }
}
