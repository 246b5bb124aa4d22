/*
 * The probes live in an array behind a volatile field. setProbes and register build a new array
 * under the instance lock and publish it in one write, while findProbe scans whatever array is
 * current without locking. CallTree reads the histories map passed to the constructor and keeps
 * its own per-thread record lists beside it.
 */
package com.torrenex.agent.base.control;

import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.data.DataEntry;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.snapshot.CallHistory;
import com.torrenex.agent.base.util.collection.primitive.IntList;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state ProbeControl shares with the controller: the registered probes, the counter
 * timestamps, the output buffer, the snapshot file, the names written with an export and the
 * call tree built from the call histories.
 */
public class ProbeState {
    /**
     * setProbes and register replace the whole array rather than editing it, so a reader still
     * holding the old array is unaffected.
     */
    public volatile ProbeContext[] probes = new ProbeContext[0];
    public final Map<Object, Integer> encoder = new ConcurrentHashMap<>();
    public final IntList counters = new IntList();
    public boolean flag;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Everything written through output accumulates in buffer.
     */
    public final DataOutputStream output = new DataOutputStream(buffer);
    public String file;
    public final IntKeyedRegistry<NameEntry> names = new HashObjectMap<>();
    public final CallTree tree;
    public int rootId;
    public final List<DataEntry> extra = new CopyOnWriteArrayList<>();

    public ProbeState(ConcurrentHashMap<Integer, CallHistory> histories, boolean flag) {
        this.tree = new CallTree(histories);
        this.flag = flag;
    }

    public CallTree getTree() {
        return tree;
    }

    public synchronized void setProbes(List<ProbeContext> list) {
        probes = list.toArray(new ProbeContext[0]);
    }

    /**
     * Adds a probe; a probe with the same name replaces the old one.
     */
    public synchronized void register(ProbeContext probe) {
        List<ProbeContext> list = new ArrayList<>(Arrays.asList(probes));
        // Removing by name before adding keeps names unique. Registering "a" twice leaves one
        // entry, the newest, at the end of the array.
        list.removeIf(p -> p.getName().equals(probe.getName()));
        list.add(probe);
        probes = list.toArray(new ProbeContext[0]);
    }

    public ProbeContext findProbe(String name) {
        for (ProbeContext p : probes) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /**
     * The calls kept in the call histories.
     */
    public static class CallTree {
        private final ConcurrentHashMap<Integer, CallHistory> histories;
        private final Map<Long, List<CallRecord>> threadRecords = new ConcurrentHashMap<>();

        CallTree(ConcurrentHashMap<Integer, CallHistory> histories) {
            this.histories = histories;
        }

        /**
         * Copies of the recorded calls of probe rootId (all probes for 0) whose elapsed time in µs
         * reaches the first threshold.
         */
        public Collection<CallRecord> collect(int rootId, int[] thresholds) {
            // Only thresholds[0] is used; null or empty means a minimum of 0. For example, {500,
            // 2000} keeps records of at least 500 µs.
            long min = thresholds != null && thresholds.length > 0 ? thresholds[0] : 0;
            List<CallRecord> result = new ArrayList<>();
            for (Map.Entry<Integer, CallHistory> e : histories.entrySet()) {
                // A rootId of 0 disables the filter; otherwise only the history stored under that
                // key is read.
                if (rootId != 0 && e.getKey() != rootId) {
                    continue;
                }
                for (CallRecord r : e.getValue().entries) {
                    // Null slots in a history's entries are skipped.
                    if (r != null && r.getElapsedMicros() >= min) {
                        result.add((CallRecord) r.clone());
                    }
                }
            }
            return result;
        }

        public void addThreadRecord(long threadId, CallRecord record) {
            // computeIfAbsent on the concurrent map creates each thread's list once, even under
            // races. The copy-on-write list lets collectThread take a snapshot while records are
            // being added.
            threadRecords.computeIfAbsent(threadId, k -> new CopyOnWriteArrayList<>()).add(record);
        }

        public CallRecord[] collectThread(long threadId) {
            List<CallRecord> list = threadRecords.get(threadId);
            // An unknown thread gives an empty array, not null.
            return list == null ? new CallRecord[0] : list.toArray(new CallRecord[0]);
        }

        public void clear() {
            // Clears only the per-thread records; the histories map is left untouched.
            threadRecords.clear();
        }
    }
}
