package com.torrenex.server.core.demo;

import com.torrenex.agent.config.VmType;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;

import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The fixed VMs and telemetry types that the demo data is made up for, the source of its
 * randomness, and its "now" (the time the source was created).
 */
public class DemoDataSource {

    private final Random random = new Random();
    private final long currentTime = System.currentTimeMillis();
    private final List<VM> vms = Arrays.asList(
        new VM(VmType.NAMED, 1, 0, "Production/Shop/Shop server 1", ""),
        new VM(VmType.NAMED, 2, 0, "Production/Shop/Shop server 2", ""),
        new VM(VmType.NAMED, 3, 0, "Production/Backend/Order service", ""),
        new VM(VmType.NAMED, 4, 0, "Production/Backend/Payment service", ""),
        new VM(VmType.NAMED, 5, 0, "Test/Test server", ""),
        new VM(VmType.NAMED, 6, 0, "Build server", ""));
    private final List<TelemetryType> telemetryTypes = Arrays.asList(
        new TelemetryType(new PersistentTelemetryIdentifier("cpu", null), "CPU load"),
        new TelemetryType(new PersistentTelemetryIdentifier("heap", null), "Heap"),
        new TelemetryType(new PersistentTelemetryIdentifier("gc", null), "GC activity"),
        new TelemetryType(new PersistentTelemetryIdentifier("threads", null), "Threads"),
        new TelemetryType(new PersistentTelemetryIdentifier("transactions", null), "Transactions"));

    public Random getRandom() {
        return random;
    }

    public List<VM> getAllVms() {
        return vms;
    }

    public List<TelemetryType> getAvailableTelemetryTypes() {
        return telemetryTypes;
    }

    public long getCurrentTime() {
        return currentTime;
    }

    /**
     * The name of the VM at the index, counted round the list.
     */
    public String getVmName(int index) {
        return vms.get(index % vms.size()).getName();
    }
}
