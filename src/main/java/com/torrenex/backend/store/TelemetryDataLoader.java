package com.torrenex.backend.store;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.config.telemetry.TelemetryUnit;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.backend.stats.VmStatsLoader;
import com.torrenex.data.config.FrequencyUnit;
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
import java.util.Set;

import com.torrenex.server.history.LiveHistory;

/**
 * Reads telemetry from what the server stores. The transaction telemetries (all transactions and
 * web requests: frequency in the global settings' frequency unit and average duration) are computed
 * from the stored transaction slots; the other telemetries (the server's own metrics and the probes'
 * telemetries among them) come from the live history.
 */
@Singleton
public class TelemetryDataLoader {

    /**
     * Points of a series, whatever its time span.
     */
    private static final int POINTS = 60;

    @Inject
    private VmStatsLoader statsLoader;

    @Inject
    private LiveHistory liveHistory;

    @Inject
    private SamplingSettings settings;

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
     * The names of the lines stored under a telemetry's main id; lines stored as "group/line" are
     * named by their group.
     */
    public Collection<String> getNodeNames(String mainId) {
        Set<String> names = new java.util.TreeSet<>();
        for (String subId : liveHistory.getAllSubIds(mainId)) {
            names.add(subId.split("/")[0]);
        }
        return names;
    }

    public TelemetryMetadata getMetadata() {
        Set<CustomTelemetryNodeIdentifier> custom = new HashSet<>();
        for (String subId : liveHistory.getAllSubIds(Telemetry.CUSTOM.getMainId())) {
            custom.add(new CustomTelemetryNodeIdentifier(CustomTelemetryNodeIdentifier.Type.DEVOPS, subId.split("/")[0]));
        }
        return new TelemetryMetadata(custom);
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
            TelemetryNode root = new TelemetryNode(mainId, null, new long[0]);
            Map<String, TelemetryNode> groups = new LinkedHashMap<>();
            for (Map.Entry<String, long[]> line : liveHistory.getSeries(vm, mainId, interval.getTimeExtent(), time, POINTS).entrySet()) {
                int slash = line.getKey().indexOf('/');
                if (slash < 0) {
                    root.getChildren().add(new TelemetryNode(line.getKey(), null, line.getValue()));
                } else {
                    // a probe's lines go under the node of their group
                    String group = line.getKey().substring(0, slash);
                    groups.computeIfAbsent(group, g -> {
                        TelemetryNode node = new TelemetryNode(g, null, new long[0]);
                        root.getChildren().add(node);
                        return node;
                    }).getChildren().add(new TelemetryNode(line.getKey().substring(slash + 1), null, line.getValue()));
                }
            }
            return new TelemetryData(liveTimestamps(interval, time), root);
        }
        long[] counts = new long[POINTS];
        long[] times = new long[POINTS];
        statsLoader.visitSlots(vm, TransactionDataType.TRANSACTION, start, start + POINTS * bucket, (slotStart, root) -> {
            int index = (int)((slotStart - start) / bucket);
            add(root, transactions, index, counts, times);
        });
        long[] frequencies = new long[POINTS];
        long[] averages = new long[POINTS];
        FrequencyUnit unit = settings.getConfig(false).getFrequencyUnit();
        long unitMillis = unit == FrequencyUnit.PER_MINUTE ? 60_000 : 1000;
        for (int i = 0; i < POINTS; i++) {
            frequencies[i] = counts[i] * unitMillis / bucket;
            averages[i] = counts[i] == 0 ? 0 : times[i] / counts[i];
        }
        String name = transactions ? Telemetry.TRANSACTIONS.toString() : Telemetry.WEB_REQUESTS.toString();
        TelemetryNode root = new TelemetryNode(name, null, new long[0]);
        root.getChildren().add(new TelemetryNode(name + " " + unit, unit == FrequencyUnit.PER_MINUTE ? TelemetryUnit.PER_MINUTE : TelemetryUnit.PER_SECOND, frequencies));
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
     * A custom telemetry from the live history: its values, or one child per line.
     */
    public TelemetryData loadCustomTelemetry(VM vm, CustomTelemetryNodeIdentifier identifier, TelemetryInterval interval, long time) {
        TelemetryNode root = new TelemetryNode(identifier.getName(), null, new long[0]);
        for (Map.Entry<String, long[]> line : liveHistory.getSeries(vm, Telemetry.CUSTOM.getMainId(), interval.getTimeExtent(), time, POINTS).entrySet()) {
            if (line.getKey().equals(identifier.getName())) {
                root = new TelemetryNode(identifier.getName(), null, line.getValue());
            } else if (line.getKey().startsWith(identifier.getName() + "/")) {
                root.getChildren().add(new TelemetryNode(line.getKey().substring(identifier.getName().length() + 1), null, line.getValue()));
            }
        }
        return new TelemetryData(liveTimestamps(interval, time), root);
    }

    /**
     * The ends of the {@value #POINTS} points of a live series that ends at time.
     */
    private static long[] liveTimestamps(TelemetryInterval interval, long time) {
        long bucket = interval.getTimeExtent() / POINTS;
        long[] timestamps = new long[POINTS];
        for (int i = 0; i < POINTS; i++) {
            timestamps[i] = time - (POINTS - 1 - i) * bucket;
        }
        return timestamps;
    }
}
