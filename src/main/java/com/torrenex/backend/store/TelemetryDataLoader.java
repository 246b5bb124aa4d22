package com.torrenex.backend.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.backend.stats.VmStatsLoader;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.CustomTelemetryNodeIdentifier;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryData;
import com.torrenex.data.vmdata.TelemetryInterval;
import com.torrenex.data.vmdata.TelemetryNode;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads telemetry from what the server stores. The transaction telemetries (all transactions and
 * web requests: frequency per second and average duration) are computed from the stored
 * transaction slots; the server stores no other telemetry history, no probe lines and no custom
 * telemetries, so those have no lines.
 */
@Singleton
public class TelemetryDataLoader {

    /**
     * Points of a series, whatever its time span.
     */
    private static final int POINTS = 60;

    @Inject
    private VmStatsLoader statsLoader;

    /**
     * The telemetry types with stored values, by main id.
     */
    public Map<String, TelemetryType> getTelemetrySettings() {
        Map<String, TelemetryType> types = new LinkedHashMap<>();
        for (Telemetry telemetry : new Telemetry[] {Telemetry.TRANSACTIONS, Telemetry.WEB_REQUESTS}) {
            types.put(telemetry.getMainId(), new TelemetryType(new PersistentTelemetryIdentifier(telemetry.getMainId(), ""), telemetry.toString()));
        }
        return types;
    }

    /**
     * The same as {@link #getTelemetrySettings()}, for the client's login.
     */
    public Map<String, TelemetryType> loadTelemetryTypes() {
        return getTelemetrySettings();
    }

    /**
     * The names of the lines stored under a telemetry's main id.
     */
    public Collection<String> getNodeNames(String mainId) {
        return Collections.emptyList();
    }

    public TelemetryMetadata getMetadata() {
        return new TelemetryMetadata(new HashSet<>());
    }

    /**
     * The series of the given span that ends at time, in {@value #POINTS} points.
     */
    public TelemetryData loadTelemetry(VM vm, String mainId, TelemetryInterval interval, long time, boolean average) {
        long bucket = interval.getTimeExtent() / POINTS;
        long start = time - Math.floorMod(time, bucket) - (POINTS - 1) * bucket;
        long[] timestamps = new long[POINTS];
        for (int i = 0; i < POINTS; i++) {
            timestamps[i] = start + i * bucket;
        }
        boolean transactions = mainId.equals(Telemetry.TRANSACTIONS.getMainId());
        if (!transactions && !mainId.equals(Telemetry.WEB_REQUESTS.getMainId())) {
            return new TelemetryData(timestamps, new TelemetryNode(mainId, null, new long[0]));
        }
        long[] counts = new long[POINTS];
        long[] times = new long[POINTS];
        statsLoader.visitSlots(vm, TransactionDataType.TRANSACTION, start, start + POINTS * bucket, (slotStart, root) -> {
            int index = (int)((slotStart - start) / bucket);
            add(root, transactions, index, counts, times);
        });
        long[] frequencies = new long[POINTS];
        long[] averages = new long[POINTS];
        for (int i = 0; i < POINTS; i++) {
            frequencies[i] = counts[i] * 1000 / bucket;
            averages[i] = counts[i] == 0 ? 0 : times[i] / counts[i];
        }
        String name = transactions ? Telemetry.TRANSACTIONS.toString() : Telemetry.WEB_REQUESTS.toString();
        TelemetryNode root = new TelemetryNode(name, null, new long[0]);
        root.getChildren().add(new TelemetryNode(name + " per second", TelemetryUnit.PER_SECOND, frequencies));
        root.getChildren().add(new TelemetryNode("Average duration", TelemetryUnit.NANOSECONDS, averages));
        return new TelemetryData(timestamps, root);
    }

    private static void add(TransactionTree parent, boolean all, int index, long[] counts, long[] times) {
        for (TransactionTree child : parent.children()) {
            if (child.isVm()) {
                add(child, all, index, counts, times);
            } else if (all || child.getTransactionType() == TransactionType.WEB) {
                counts[index] += child.getCount();
                times[index] += child.getTime();
            }
        }
    }

    /**
     * Custom telemetries are not stored; getMetadata names none, so this is not reached from the
     * API.
     */
    public TelemetryData loadCustomTelemetry(VM vm, CustomTelemetryNodeIdentifier identifier, TelemetryInterval interval, long time) {
        return new TelemetryData(new long[0], new TelemetryNode(identifier.getName(), null, new long[0]));
    }
}
