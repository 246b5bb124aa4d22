/*
 * Assigns and caches numeric IDs for names, merges per-thread call records into shared histories,
 * and writes probe state, snapshots, call trees and name entries to byte arrays, files or an open
 * snapshot stream. Name lookups go through string-keyed caches that native calls fill on a miss.
 * Call records flow from recordCall into the calling thread's map and into the shared threadCaches
 * histories, which refreshSnapshot, stopMatching, migrateCache and flushSnapshot later walk.
 * Several writers reset and refill the single ProbeState buffer, so their calls must not overlap,
 * and flushSnapshot and closeSnapshot write only after openSnapshot has opened the stream.
 * resetAll clears caches, counters and the name registry together, and a daemon sampler thread
 * samples enabled probes once sampling has started.
 */
package com.torrenex.agent.base.control;

import com.torrenex.agent.base.AgentConfig;
import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.CallTracking;
import com.torrenex.agent.base.NativeLoader;
import com.torrenex.agent.base.ProbeRegistry;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.runtime.ActionConfigs;
import com.torrenex.agent.base.api.probe.model.AdviceHandler;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.control.concurrent.ProbeException;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.probe.ProbeLogger;
import com.torrenex.agent.base.probe.ProbeRecorder;
import com.torrenex.agent.base.probe.ProbeRecorder.Context;
import com.torrenex.agent.base.probe.StreamRecorder;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.interception.ScriptedProbe;
import com.torrenex.agent.base.control.settings.ProbeSettings;
import com.torrenex.agent.base.control.snapshot.ActionHandler;
import com.torrenex.agent.base.control.snapshot.ByteCodeString;
import com.torrenex.agent.base.snapshot.CallHistory;
import com.torrenex.agent.base.control.snapshot.ProbeMarker;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.control.webservice.JdbcExtras;
import com.torrenex.agent.base.data.ConnectionState;
import com.torrenex.agent.base.data.DataEntry;
import com.torrenex.agent.base.data.Decoder;
import com.torrenex.agent.base.io.InputReader;
import com.torrenex.agent.base.server.ServerRegistry;
import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.trigger.config.TriggerConfig;
import com.torrenex.agent.base.util.PathResolver;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;
import com.torrenex.agent.base.util.collection.primitive.IntList;
import com.torrenex.agent.base.util.collection.primitive.LongIterator;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.concurrent.GuardedBy;

/**
 * Holds only static members, so every cache, registry and stream below is shared by all threads.
 */
public class ProbeControl
{
    public static native Ticket a(long id, boolean method);
    
    public static native void a(long callId, long groupId);
    
    private static native int b(byte[] name, long context);
    
    public static native void a(long counterId, int count, long value);
    
    public static native void a(long[] counters, int splitIndex, boolean first, long context, 
        int signature, long[] buffer, boolean measure, boolean delta);
    
    public static native void a(long callId, int count, long context, long[] args, int signature, long[] extraTime);

    public static native void a(long callId, long context, long[] args, int signature, long[] extraTime);
    
    private static native long a(String value, int type, int cost);
    
    public static native int a(String groupKey, String left, String right);
    
    /**
     * Query the ID for a hotspot or a lock.
     * 
     * @param name hotspot or lock name.
     * @param hotspot true for a hotspot, false for a lock.
     * @return ID.
     */
    public static long hotspotOrLockId(String name, boolean hotspot)
    {
        // Hotspots and locks use separate caches and are passed on as type 1 or 2 with cost 0, so
        // one name can get different IDs as a hotspot and as a lock.
        return lookupId(name, hotspot ? ProbeControl.hotspotIds : ProbeControl.lockIds,
                hotspot ? 1 : 2, 0);
    }

    /**
     * Query the ID for a file.
     * 
     * @param name file path.
     * @return file ID.
     */
    public static long fileId(String name)
    {
        // Files share type 0 with methods but have their own cache and a fixed cost of 1000, so a
        // file lookup never hits the method cache.
        return lookupId(name, ProbeControl.fileIds, 0, 1000);
    }

    /**
     * Query the ID for a thread.
     * 
     * @param thread thread.
     * @return ID.
     */
    public static long threadId(String thread)
    {
        // Thread names use type 3 and cost 0 in their own cache.
        return lookupId(thread, ProbeControl.threadIds, 3, 0);
    }
    
    /**
     * Query the ID for a method.
     * 
     * @param name method name.
     * @return method ID.
     */
    public static long lookupId(String name, int cost)
    {
        // Methods use type 0 with the caller's cost, which matters only on the first lookup of a
        // name, because later calls return the cached ID.
        return lookupId(name, ProbeControl.methodIds, 0, cost);
    }
    
    /**
     * Query the ID for a string.
     * 
     * @param name string.
     * @param ids ID cache.
     * @return string ID.
     */
    private static long lookupId(String name, ConcurrentHashMap<String, Long> ids, int type, int cost)
    {
        // A null name is cached under the literal "<null>", so all null names share one ID.
        if (name == null)
            name = "<null>";
        Long id = ids.get(name);
        if (id == null)
        {
            // While the agent is disabled nothing is cached and 0 is returned, so a call made
            // after enabling still gets a real ID.
            if (!AgentConfig.enabled)
                return 0;
            
            id = a(name, type, cost);
            // Two threads may both miss and each obtain an ID. putIfAbsent keeps whichever was
            // stored first and the other thread returns that one, so every caller sees the same ID
            // for a name.
            Long storedId = ids.putIfAbsent(name, id);
            if (storedId != null)
                id = storedId;
        }
        return id;
    }
    
    /**
     * Remove IDs from the caches and thus make them available again.
     * 
     * @param hotspotRetId hotspot ID.
     * @param lockRetId lock ID.
     * @param methodId method ID.
     * @param methodRetId method ID.
     * @param fileId file ID.
     */
    static void removeIds(long hotspotRetId, long lockRetId,
            long methodId, long methodRetId, long fileId)
    {
        // remove from hotspots
        removeEntriesWithId(hotspotRetId, hotspotIds);
        
        // remove from locks
        removeEntriesWithId(lockRetId, lockIds);
        
        // remove from file IDs
        removeEntriesWithId(fileId, fileIds);
        
        // Method entries match either ID, and the scan is skipped when both are 0. The next lookup
        // of a removed name obtains a fresh ID.
        if (methodId != 0 || methodRetId != 0)
        {
            // remove from method IDs
            Iterator<Map.Entry<String, Long>> it = methodIds.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Long> entry = it.next();
                // The cached Long is unboxed here, so the values are compared numerically, not by
                // reference.
                if (entry.getValue() == methodId || entry.getValue() == methodRetId)
                    it.remove();
            }
        }
    }

    /**
     * Remove an ID from the caches and thus make it available again.
     * 
     * @param id the ID to remove.
     * @param ids the cache to look in.
     */
    private static void removeEntriesWithId(long id, ConcurrentHashMap<String, Long> ids)
    {
        // An ID of 0 means nothing is removed from this cache; otherwise every entry holding the
        // ID is removed, not only the first.
        if (id != 0)
        {
            // Removing through the entry-set iterator is allowed on a ConcurrentHashMap, whose
            // iterators do not throw when other threads change the map meanwhile.
            Iterator<Map.Entry<String, Long>> it = ids.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Long> entry = it.next();
                if (entry.getValue() == id)
                    it.remove();
            }
        }
    }

    public static int registerNative(byte[] name, long buffer)
    {
        return b(name, buffer);
    }

    public static int getEventCap()
    {
        return defaultEventCap;
    }

    /**
     * recordCall reads payloadCap when it constructs a new CallHistory. The per-thread cap becomes
     * the default returned by getEventCap and is also pushed to every probe's recorder.
     */
    private static void setCaps(int perThread, int newPayloadCap)
    {
        payloadCap = newPayloadCap;
        defaultEventCap = perThread;
        for (ProbeContext e : getState().probes)
            e.getConfig().setCap(perThread);
    }

    public static void refreshSnapshot()
    {
        // snapshotLock stops two refreshes from building and swapping registries at the same time.
        synchronized (snapshotLock)
        {
            try
            {
                ConcurrentHashMap<String, NameEntry> ids = new ConcurrentHashMap<String, NameEntry>();
                // The map is published through snapshotRegistry before it is filled, so recordCall
                // on other threads resolves names against it while collection runs.
                snapshotRegistry = ids;
                // Only names still referenced by records in the shared histories are collected.
                // The map is keyed by each entry's toString, so entries with equal strings
                // collapse to the last one seen.
                for (CallHistory c : threadCaches.values())
                {
                    if (c == null)
                        continue;

                    CallRecord[] cells = c.entries;
                    if (cells != null)
                        for (CallRecord cell : cells)
                            if (cell != null && cell.getEntry() != null && cell.getEntry().toString() != null)
                                ids.put(cell.getEntry().toString(), cell.getEntry());
                }
                // Every probe resolves its names against the new map before the map replaces
                // nameRegistry.
                for (ProbeContext e : getState().probes)
                    e.getConfig().resolveNames(ids);
              
                // The swap drops every name that neither the histories nor resolveNames supplied.
                // entryFor then creates new entries for such names, numbered on from nextId, which
                // this method does not reset.
                nameRegistry = ids;
                // Clearing the field ends name resolution in recordCall before the probes flush
                // their snapshot state.
                snapshotRegistry = null;
                for (ProbeContext e : getState().probes)
                    e.getConfig().flushSnapshot();
            }
            catch (Throwable e)
            {
                // On any failure the published map is withdrawn; nameRegistry keeps its old map if
                // the failure came before the swap.
                snapshotRegistry = null;
            }
        }
    }
    
    public static NameEntry entryFor(Object key)
    {
        // A NameEntry key is returned unchanged; any other key is looked up by its string form.
        if (key instanceof NameEntry)
            return (NameEntry)key;
            
        String keyString;
        // Null keys and keys whose toString returns null share the "<null>" entry.
        if (key == null)
            keyString = "<null>";
        else
        {
            keyString = key.toString();
            if (keyString == null)
                keyString = "<null>";
        }
        
        // Fast path without locking. nameRegistry is volatile, so a map swapped in by
        // refreshSnapshot or resetAll is seen at once.
        NameEntry ret = nameRegistry.get(keyString);
        if (ret != null)
            return ret;

        synchronized (registryLock)
        {
            // Checked again under registryLock, so two threads missing the same key cannot both
            // create entries with different IDs.
            ret = nameRegistry.get(keyString);
            if (ret != null)
                return ret;
            
            // nextId changes only under registryLock, here and in resetAll, so IDs are unique
            // within one registry; after resetAll numbering restarts at 1.
            int id = nextId ++;
            ret = new NameEntry(id, keyString);
            nameRegistry.put(keyString, ret);
            return ret;
        }
    }

    /**
     * Pass a record to the recorder of a probe when a call begins.
     * 
     * @param probe probe context
     * @param args recording group
     */
    public static CallRecord beginRecord(ProbeContext probe, CallRecord args)
    {
        // The same record is returned so callers can use the call inline; endRecord and failRecord
        // follow the same pattern.
        probe.getRecorder().begin(args);
        return args;
    }

    /**
     * Pass a record to the recorder of a probe when a call ends.
     * 
     * @param probe probe context
     * @param args recording group
     */
    public static CallRecord endRecord(ProbeContext probe, CallRecord args)
    {
        probe.getRecorder().end(args);
        return args;
    }

    /**
     * Pass a record to the recorder of a probe when a call fails.
     * 
     * @param probe probe context
     * @param args recording group
     */
    public static CallRecord failRecord(ProbeContext probe, CallRecord args)
    {
        probe.getRecorder().fail(args);
        return args;
    }

    /**
     * Stop all matching call groups from recording.
     * 
     * @param search probe ID to search for.
     */
    public static void stopMatching(int search)
    {
        // Walks every shared history, whichever thread recorded it, and stops each record whose
        // probe ID matches. Null histories and null entry arrays are skipped.
        for (CallHistory c : threadCaches.values())
        {
            if (c == null)
                continue;

            CallRecord[] cells = c.entries;
            if (cells != null)
                for (CallRecord cell : cells)
                    if (cell != null && cell.getProbeId() == search)
                        cell.stop();
        }
    }
    
    public static void recordCall(CallRecord source)
    {
        // Records with a hash of 0 are ignored and never stored.
        if (source.getHash() == 0)
            return;

        // Any failure, including one from clone, is swallowed, so recording never passes an
        // exception on to its caller.
        try
        {
            // The field is read once into a local, so a concurrent refreshSnapshot that clears it
            // cannot cause a null dereference between the check and the use.
            ConcurrentHashMap<String, NameEntry> ids = snapshotRegistry;
            if (ids != null)
                source.resolveNames(ids);

            // The lookup uses the calling thread's own map, keyed by record equality, so repeated
            // calls with an equal record merge into one stored copy.
            ConcurrentHashMap<CallRecord, CallRecord> cache = threadCache.get();
            CallRecord entry = cache.get(source);

            if (entry != null)
                entry.mergeFrom(source);
            else
            {
                // The caller's record is cloned, and the clone, not the caller's object, goes into
                // the thread map and the shared history.
                CallRecord copy = (CallRecord) source.clone();
                cache.put(copy, copy);
                Integer key = copy.getHash();
                // Histories are shared across threads and keyed by the record's hash. putIfAbsent
                // settles races on creation, and a thread that loses the race adds its copy to the
                // winning history.
                CallHistory t = threadCaches.get(key);
                if (t == null)
                {
                    t = new CallHistory(copy, payloadCap, cache);
                    CallHistory existing = threadCaches.putIfAbsent(key, t);
                    if (existing != null)
                        existing.add(copy, cache);
                }
                else
                    t.add(copy, cache);
            }
        }
        catch (Throwable e)
        {
            // ignore
        }
    }

    /**
     * Create a probe marker.
     * 
     * @param probe probe to use
     * @return probe marker
     */
    public static ProbeMarker createProbeMarker(ProbeContext probe)
    {
        // Takes this thread's reusable record, ends it on the probe's recorder and wraps it in a
        // marker.
        CallRecord group = threadRecord.get();
        endRecord(probe, group);
        return new ProbeMarker(group);
    }

    /**
     * Restore a probe.
     * 
     * @param probe probe context
     * @param original original group
     */
    public static void restoreRecord(ProbeContext probe, CallRecord original)
    {
        // With no original group the recorder is not begun at all.
        if (original == null)
            return;
        
        // The thread's reusable record is begun on the recorder and then accumulated into the
        // original, whereas restoreRecordChecked uses takeFrom and returns the original.
        CallRecord recorded = threadRecord.get();
        beginRecord(probe, recorded);
        original.accumulate(recorded);
    }

    /**
     * Restore a checked probe.
     * 
     * @param probe probe context
     * @param original original group
     */
    public static CallRecord restoreRecordChecked(ProbeContext probe, CallRecord original)
    {
        // Same early exit as restoreRecord, but null is returned so the caller can test whether
        // anything was restored.
        if (original == null)
            return null;

        CallRecord recorded = threadRecord.get();
        beginRecord(probe, recorded);
        original.takeFrom(recorded);
        return original;
    }

    /**
     * Clear all thread local caches.
     */
    public static void clearCaches()
    {
        // Locking weakCaches stops threadCache.createMap from adding a map while the list is
        // walked. Each live thread map is cleared in place, since its thread still holds it, and
        // references whose maps were collected are dropped.
        synchronized (weakCaches)
        {
            Iterator<WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>> it = weakCaches.iterator();
            while (it.hasNext())
            {
                WeakReference<ConcurrentHashMap<CallRecord, CallRecord>> ref = it.next();
                ConcurrentHashMap<CallRecord, CallRecord> m = ref.get();
                if (m == null)
                    it.remove();
                else
                    m.clear();
            }
        }
        // The shared histories are cleared after the per-thread maps.
        threadCaches.clear();
        lastResetTime = ProfilerAgent.b();
    }

    /**
     * Resets servers, stream hooks and call caches first, then counters and probe state under the
     * counters lock, and finally the name registry under registryLock.
     */
    static void resetAll(CallContext[] all)
    {
        ServerRegistry.reset();

        StreamHooks.reset();

        // call groups
        ProbeControl.clearCaches();

        // counters
        getState().encoder.clear();
        // updateSampling, writeSnapshotFile and writeAll lock the same counters list, so they
        // cannot see counters cleared while sampleStart is still set.
        synchronized (getState().counters)
        {
            // On a supported JVM the triggers are stopped and the attach state is reset; otherwise
            // the stop triggers are fired and the scripted probe chain is reset.
            if (ProfilerAgent.isSupportedJvm())
            {
                TriggerManager.stop();
                AttachState.resetAttach();
            }
            else
            {
                TriggerManager.fireStopTriggers();
                
                ScriptedProbe.CHAIN.reset();
            }
            
            getState().counters.clear();
            for (ProbeContext e : getState().probes)
                e.getConfig().updateSampling();
            // Setting sampleStart back to -1 makes the next updateSampling call restart timing and
            // makes the sampler thread clear samples instead of taking them.
            sampleStart = -1;
            
            ProbeRegistry.clear();
            
            // clear pending calls
            if (all != null)
                for (CallContext ctx : all)
                    ctx.clearPending();
        }

        // name registry
        synchronized (registryLock)
        {
            // A new map replaces the old one and numbering restarts at 1, so IDs issued before the
            // reset can be issued again for other names afterwards.
            nameRegistry = new ConcurrentHashMap<String, NameEntry>();
            nextId = 1;
        }
    }

    /**
     * Shared call histories of all threads, keyed by the record hash in recordCall. migrateCache
     * moves histories between the keys given in its from and to arrays.
     */
    private static final ConcurrentHashMap<Integer, CallHistory> threadCaches = new ConcurrentHashMap<Integer, CallHistory>();
    /**
     * Volatile because refreshSnapshot and resetAll replace the whole map and entryFor reads it
     * without a lock.
     */
    private static volatile ConcurrentHashMap<String, NameEntry> nameRegistry = new ConcurrentHashMap<String, NameEntry>();
    /**
     * Non-null only while refreshSnapshot builds a new registry; during that window recordCall
     * resolves names against it.
     */
    public static volatile ConcurrentHashMap<String, NameEntry> snapshotRegistry;
    /**
     * Guards the creation of name entries.
     */
    private static final Object registryLock = new Object();
    /**
     * Next ID handed out by entryFor; guarded by registryLock.
     */
    private static int nextId = 1;
    /**
     * The single ProbeState returned by getState; it is built around the threadCaches map.
     */
    private static final ProbeState state = new ProbeState(threadCaches, false);
    private static final Object snapshotLock = new Object();
    /**
     * Set whenever the call caches are cleared.
     */
    public static long lastResetTime;
    /**
     * Name-to-ID caches for lookupId, one per kind of name; removeIds deletes entries from them.
     */
    private static ConcurrentHashMap<String, Long> methodIds = new ConcurrentHashMap<String, Long>();
    private static ConcurrentHashMap<String, Long> hotspotIds = new ConcurrentHashMap<String, Long>();
    private static ConcurrentHashMap<String, Long> lockIds = new ConcurrentHashMap<String, Long>();
    private static ConcurrentHashMap<String, Long> threadIds = new ConcurrentHashMap<String, Long>();
    private static ConcurrentHashMap<String, Long> fileIds = new ConcurrentHashMap<String, Long>();

    public static ProbeState getState()
    {
        return state;
    }

    /**
     * from and to are parallel arrays read with the same index, so to must be at least as long as
     * from. Only active probes are updated, and histories move only if one of them reports
     * changes.
     */
    static void updateCaches(int[] from, int[] to, boolean resolveLive)
    {
        boolean redistribute = false;
        for (ProbeContext e : getState().probes)
        {
            if (e.isActive())
            {
                ProbeRecorder c = e.getConfig();
                c.updateCaches(from, to, resolveLive);
                redistribute |= c.hasChanges();
            }
        }

        // redistribute thread local data
        if (redistribute)
        {
            // Only the calling thread's map is passed, so migrated entries are removed from this
            // thread's map but stay in the maps of other threads.
            Map<CallRecord, CallRecord> threadMap = threadCache.get();
            for (int i = 0; i < from.length; i ++)
                migrateCache(from[i], to[i], resolveLive, threadMap);
        }
    }

    private static void migrateCache(int from, int to, boolean resolveLive, Map<CallRecord, CallRecord> threadMap)
    {
        // The history under the old ID is removed first; if there is none, nothing else happens.
        CallHistory t = threadCaches.remove(from);
        if (t != null)
        {
            // With live resolution the first size entries are retagged and fed back through
            // recordCall, which stores copies in this thread's map and in the history for their
            // hash. Entries from size on are retagged and appended to the history already stored
            // under the new ID, or dropped if there is none.
            if (resolveLive)
            {
                CallRecord[] entries = t.entries; 
                if (entries != null)
                {
                    for (int j = 0; j < entries.length && j < t.size; j ++)
                    {
                        CallRecord entry = entries[j]; 
                        if (entry != null)
                        {
                            // The entry leaves the thread map before its probe ID changes, so
                            // recordCall then treats it as a new record instead of merging it into
                            // itself.
                            threadMap.remove(entry);
                            entry.setProbeId(to);

                            // resolve remaining records
                            recordCall(entry);
                        }
                    }

                    for (int j = t.size; j < entries.length; j ++)
                    {
                        CallRecord entry = entries[j]; 
                        if (entry != null)
                        {
                            threadMap.remove(entry);
                            entry.setProbeId(to);
                            CallHistory newT = threadCaches.get(to);
                            if (newT != null)
                                newT.add(entry, threadMap);
                        }
                    }
                }
            }
            else
            {
                // move all data in this local to the new ID
                CallRecord[] entries = t.entries; 
                if (entries != null)
                    for (CallRecord entry : entries)
                        if (entry != null)
                        {
                            threadMap.remove(entry);
                            entry.setProbeId(to);
                        }

                // Without live resolution the whole history moves under the new ID; put replaces
                // any history already stored there.
                threadCaches.put(to, t);
            }
        }
    }

    /**
     * Writes a leading flag unless keepExtra is set, then the probe list of writeProbes. A null
     * state writes a false flag and an empty list, and any failure returns null.
     */
    public static byte[] serializeState(ProbeState state, boolean keepExtra)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dout = new DataOutputStream(baos);

            if (!keepExtra)
                dout.writeBoolean(state == null ? false : state.flag);

            writeProbes(state == null ? null : state.probes, dout);

            return baos.toByteArray();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * For each enabled probe: true, UTF name, int payload ID, then false or true followed by the
     * metadata. A final false ends the list, even when probes is null. readProbes reads this
     * layout for versions 30 and up.
     */
    public static void writeProbes(ProbeContext[] probes, DataOutputStream dout) throws IOException
    {
        if (probes != null)
        {
            for (ProbeContext e : probes)
            {
                if (e.isDisabled())
                    continue;
                
                dout.writeBoolean(true);

                // probe name
                dout.writeUTF(e.getName());
                
                // payload ID
                dout.writeInt(e.getPayloadId());

                // meta data
                ProbeReader metaData = e.getMetaData();
                if (metaData == null)
                    dout.writeBoolean(false);
                else
                {
                    dout.writeBoolean(true);
                    metaData.write(dout);
                }
            }
        }
        dout.writeBoolean(false);
    }
    
    /**
     * Probes parsed before a failure are kept, because setProbes runs after the catch with
     * whatever the list holds.
     */
    static void readProbes(ProbeState state, byte[] probesData, int version)
    {
        List<ProbeContext> probes = new ArrayList<ProbeContext>();
        try
        {
            DataInput din = new DataInputStream(new ByteArrayInputStream(probesData));

            // legacy processing
            if (version < 30)
            {
                // Versions below 30 start with three built-in probes with IDs -1, -2 and -3, then
                // an int count and that many pairs of int ID and UTF name; each pair becomes a
                // probe named "probe" followed by its ID.
                ActionHandler jdbc = new ActionHandler(AdviceHandler.lookup("JDBC").createMetaData(true), null);
                probes.add(new ProbeContext("builtin.JdbcProbe", StreamRecorder.class, jdbc, -1));

                ActionHandler jms = new ActionHandler(AdviceHandler.lookup("JMS").createMetaData(true), null);
                probes.add(new ProbeContext("builtin.JmsProbe", StreamRecorder.class, jms, -2));

                ActionHandler jndi = new ActionHandler(AdviceHandler.lookup("JNDI").createMetaData(true), null);
                probes.add(new ProbeContext("builtin.JndiProbe", StreamRecorder.class, jndi, -3));

                int numberOfProfilers = din.readInt();
                for (int i = 0; i < numberOfProfilers; i++)
                {
                    int id = din.readInt();
                    String name = din.readUTF();
                    ActionHandler callRecorder = new ActionHandler(AdviceHandler.lookup(name).createMetaData(true), null);
                    probes.add(new ProbeContext("probe" + id, StreamRecorder.class, callRecorder, id));
                }
            }
            else
            {
                // Newer data is a boolean-terminated list of UTF name, int ID and optional
                // metadata, matching writeProbes.
                while (din.readBoolean())
                {
                    String name = din.readUTF();
                    int id = din.readInt();
                    
                    // meta data
                    ProbeReader metaData = null;
                    if (din.readBoolean())
                    {
                        metaData = new ProbeReader();
                        metaData.read(din, name, version);
                    }
                    
                    // templates
                    JdbcExtras jdbcTemplate = null;
                    // Only the probe named "builtin.JdbcProbe" gets a JdbcExtras template; every
                    // other probe gets null.
                    if (name.equals("builtin.JdbcProbe"))
                        jdbcTemplate = new JdbcExtras();

                    ActionHandler callRecorder = new ActionHandler(metaData, jdbcTemplate);
                    probes.add(new ProbeContext(name, StreamRecorder.class, 
                            callRecorder, id));
                }
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        state.setProbes(probes);
    }

    /**
     * Reset measures function.
     */
    public static void resetMeasures()
    {
        try
        {
            // Clears the written flag of every current name entry, so writeNames with
            // unwrittenOnly writes them again.
            for (NameEntry id : nameRegistry.values())
                id.setWritten(false);
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    /**
     * Handle one probe command.
     * 
     * @param command probe command ID.
     * @param data probe command data.
     */
    static void handleProbeCommand(int command, byte[] data)
    {
        // Parse errors are printed, never thrown; a command other than the two below is reported
        // on standard error.
        try
        {
            DataInputStream din = new DataInputStream(new ByteArrayInputStream(data));
            // Command 87 carries a class name, create and start flags, a short count and that many
            // boolean conditions; a count of 0 or less leaves conditions null.
            if (command == 87)
            {
                String className = din.readUTF();
                boolean create = din.readBoolean();
                boolean start = din.readBoolean();

                // command pairs
                short paramCount = din.readShort();
                boolean[] conditions = null;
                if (paramCount > 0)
                {
                    conditions = new boolean[paramCount];
                    for (int i = 0; i < paramCount; i ++)
                        conditions[i] = din.readBoolean();
                }

                ProfilerAgent.invokeProbes(className, create, start, conditions, false);
            }
            else if (command == 90)
            {
                // Command 90 carries a class name, a create flag and a ByteCodeString read without
                // a length limit.
                String className = din.readUTF();
                boolean create = din.readBoolean();

                ByteCodeString bcs = new ByteCodeString();
                bcs.read(din, Integer.MAX_VALUE);
                
                ProfilerAgent.invokeProbes(className, bcs, create, false);
            }
            else
                System.err.println("JProfiler> unknown probe command " + command);
        } 
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * Collect a new set of measures.
     * 
     * @param keepExtra selects which recording flags are written.
     * @return the collected data, or null on error.
     */
    static byte[] collectSnapshot(boolean keepExtra)
    {
        try
        {
            // The shared state buffer is reset first, so this must not run alongside other methods
            // that fill it.
            getState().buffer.reset();
            DataOutputStream dout = getState().output;
            for (ProbeContext e : getState().probes)
            {
                if (e.isDisabled())
                    continue;

                // Only enabled probes with data for this mode are written, each as true, UTF name
                // and its data, and a false ends the list.
                if (e.getConfig().hasData(keepExtra))
                {
                    dout.writeBoolean(true);
                    dout.writeUTF(e.getName());
                    e.getConfig().writeData(dout, keepExtra);
                }
            }
            dout.writeBoolean(false);

            // With keepExtra a single recording flag follows; otherwise the enabled and paused
            // flags follow.
            if (keepExtra)
                dout.writeBoolean(ConnectionState.isRecording());
            else
            {
                dout.writeBoolean(ConnectionState.isEnabled());
                dout.writeBoolean(ConnectionState.isPaused());
            }
            StreamHooks.writeTo(dout, keepExtra);
            
            return getState().buffer.toByteArray();
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            return null;
        }
    }

    static boolean writeSnapshotFile(ProbeState state, byte[] pathInfo)
    {
        DataOutputStream out = null;
        try
        {
            // ensureFile resolves the path only while state.file is unset, so pathInfo has no
            // effect on later calls for the same state.
            ensureFile(state, pathInfo);
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.file)));

            // write counters before probes
            IntList counters = state.counters;
            // The int count and the counters are written under the counters lock, which stays held
            // through the probe section, so updateSampling cannot add a counter in between.
            synchronized (counters)
            {
                out.writeInt(counters.size());
                for (int i = 0; i < counters.size(); i ++)
                    out.writeInt(counters.get(i));

                // write probe contents
                for (ProbeContext e : state.probes)
                {
                    if (e.isDisabled())
                        continue;

                    // Only enabled probes that report a snapshot are written.
                    if (e.getConfig().hasSnapshot())
                    {
                        out.writeBoolean(true);
                        out.writeUTF(e.getName());
                        e.getConfig().writeSnapshot(out, true);
                    }
                }
                out.writeBoolean(false);
            }

            out.close();
            return true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            // On failure the stream is closed quietly and false is returned; the partly written
            // file is left in place.
            closeQuietly(out);
            return false;
        }
    }

    static void notifyProbes(CallContext context)
    {
        // Every probe is notified, disabled ones included.
        for (ProbeContext e : state.probes)
            e.getConfig().notifyProbe(context);
    }

    /**
     * Export control function.
     * 
     * @param probeName name of the probe to export.
     * @param pathInfo file path info.
     * @return array with export ID and array of record sizes.
     */
    static Object[] exportRecording(ProbeState state, String probeName, byte[] pathInfo, CallContext[] all, long timeFilter)
    {
        DataOutputStream stream = null;
        try
        {
            ensureFile(state, pathInfo);
            // state.names is emptied before the probe writes, so the names written after the data
            // come from this export only.
            state.names.clear();
            
            Object[] rc = new Object[2];
            ProbeContext e = state.findProbe(probeName);
            // An unknown probe gives null; by then the path has been resolved, but no file has
            // been opened.
            if (e == null)
                return null;
            
            stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.file)));
            Context id = new Context(state.encoder);            
            // The Context collects the ticket and record sizes returned in rc. writeNames then
            // skips names already flagged as written and flags the rest, so they are not repeated
            // in later exports until resetMeasures clears the flags.
            e.getConfig().write(stream, new byte[8], id, true, state.names, all, timeFilter);

            // write measure registry
            writeNames(stream, state.names.values(), true);
            stream.close();
            
            // store ID
            rc[0] = id.getTicket().toKeyString();
            
            // store record sizes
            long[] sizes = new long[id.getSize().size()];
            int pos = 0;
            LongIterator it = id.getSize().iterator();
            while (it.hasNext())
                sizes[pos ++] = it.next();
            rc[1] = sizes;
            
            return rc;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            closeQuietly(stream);
            return null;
        }
    }

    private static void ensureFile(ProbeState state, byte[] pathBytes)
    {
        // The resolved path is cached on the state and passed to ActionConfigs.trackFile once per
        // state.
        if (state.file == null)
        {
            state.file = PathResolver.resolve(pathBytes);
            ActionConfigs.trackFile(new File(state.file));
        }
    }

    /**
     * Write measures function.
     * 
     * @param measureIds measure IDs.
     * @param fileInfo file info.
     * @return true if successful.
     */
    static boolean writeMeasures(ProbeState state, byte[] fileInfo, boolean list, int[] measureIds)
    {
        DataOutputStream stream = null;
        try
        {
            // In list mode a null or empty ID array returns false before any file work.
            if (list)
                if (measureIds == null || measureIds.length == 0)
                    return false;
            
            ensureFile(state, fileInfo);
            // List mode writes the requested IDs that exist in state.names; otherwise every entry
            // of state.names not yet written is written.
            if (list)
            {
                for (int id : measureIds)
                {
                    NameEntry measure = state.names.get(id);
                    if (measure != null)
                        stream = writeMeasure(state, stream, measure);
                }
            }
            else
            {
                for (NameEntry measure : state.names.values())
                    if (!measure.isWritten())
                        stream = writeMeasure(state, stream, measure);
            }

            // writeMeasure opens the file on the first entry it writes, so when no entry qualifies
            // no file is opened and false is returned.
            if (stream == null)
                return false;

            // terminate and close
            stream.writeBoolean(false);
            stream.close();
            return true;
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            closeQuietly(stream);
            return false;
        }
        finally
        {
            // In list mode state.names is emptied on every exit, whether the writes succeed or
            // fail.
            if (list)
                state.names.clear();
        }
    }

    /**
     * Opens the file when stream is null, then writes true plus the entry, and flags the entry as
     * written only after that succeeds. On failure only a stream opened here is closed; a stream
     * passed in is left to the caller.
     */
    private static DataOutputStream writeMeasure(ProbeState state, DataOutputStream stream, NameEntry measure) throws IOException
    {
        DataOutputStream opened = null;
        if (stream == null)
            stream = opened = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(state.file)));

        boolean written = false;
        try
        {
            stream.writeBoolean(true);
            measure.write(stream);
            written = true;
        }
        finally
        {
            if (!written)
                closeQuietly(opened);
        }
        measure.setWritten(true);
        return stream;
    }

    private static void closeQuietly(DataOutputStream stream)
    {
        // A null stream is skipped, and errors from close are ignored.
        if (stream != null)
            try
            {
                stream.close();
            }
            catch (Throwable t)
            {
                // ignore
            }
    }

    /**
     * Collect a call tree.
     * 
     * @param thresholds thresholds; negated in place for the second pass.
     * @return response bytes.
     */
    static byte[] collectCallTree(ProbeState state, int[] thresholds)
    {
        try
        {
            // Each pass writes its records without children and ends with a zero byte, and the
            // tree is cleared after each collect.
            Collection<CallRecord> copies = state.tree.collect(state.rootId, thresholds);
            state.buffer.reset();

            // write the tree
            for (CallRecord copy : copies)
                writeRecord(state, copy, false);
            state.tree.clear();

            // terminate the first pass
            state.output.writeByte(0);

            // second pass with negated thresholds
            for (int i = 0; i < thresholds.length; i ++)
                thresholds[i] = -thresholds[i];
            // The second collect sees the negated values, for example {5, 20} becomes {-5, -20},
            // and the caller's array keeps them after return.
            copies = state.tree.collect(state.rootId, thresholds);
            for (CallRecord copy : copies)
                writeRecord(state, copy, false);
            state.tree.clear();

            // terminate the second pass
            state.output.writeByte(0);

            return state.buffer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Decode a block of data by running the decoder on it.
     * 
     * @param in input data.
     * @return always null
     * @throws IOException on error.
     */
    static byte[] decodeBlock(byte[] in) throws IOException
    {
        // Only the decoder's side effects remain; nothing it produces is returned.
        Decoder decoder = new Decoder();
        decoder.decode(new InputReader(new ByteArrayInputStream(in)),
                59);
        return null;
    }

    /**
     * Set the global flag.
     * 
     * @param flag true or false.
     */
    static void setFlag(boolean flag)
    {
        // Only the recording flag changes; the enabled and paused flags read in collectSnapshot
        // are untouched.
        ConnectionState.setRecording(flag);
    }

    /**
     * Dump the current stream state.
     * 
     * @return the stream state.
     */
    static byte[] dumpStreamState(ProbeState state)
    {
        try
        {
            // Fills the shared state buffer with the extra data entries in the layout of
            // writeEntries.
            state.buffer.reset();
            writeEntries(state, state.output);
            return state.buffer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * closeSnapshot uses the same method, so extra entries have the same layout in both outputs:
     * true plus the entry for each, then false.
     */
    private static void writeEntries(ProbeState state, DataOutput out) throws IOException
    {
        for (DataEntry de : state.extra)
        {
            out.writeBoolean(true);
            de.write(out);
        }
        out.writeBoolean(false);
    }

    /**
     * Dump the current thread records.
     * 
     * @param threadId thread ID.
     * @return the current measures.
     */
    static byte[] dumpThreadRecords(ProbeState state, long threadId)
    {
        try
        {
            // A null array writes no records; records are written together with their children.
            CallRecord[] records = state.getTree().collectThread(threadId);
            state.buffer.reset();

            // write thread call stacks
            if (records != null)
                for (CallRecord record : records)
                    writeRecord(state, record, true);
            
            // terminate record list
            state.output.writeByte(0);
            
            // Two zero bytes end the output even when no record was written.
            state.output.writeByte(0);

            return state.buffer.toByteArray();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
            return null;
        }
    }

    private static void writeRecord(ProbeState state, CallRecord measure, boolean children) throws IOException
    {
        // Records of size 0 are skipped entirely, without a tag byte. The tag is 2 when children
        // follow and 1 otherwise, and the children, each preceded by true, end with false.
        if (measure.size() > 0)
        {
            Collection<CallRecord> nested = children ? measure.getChildren() : null;
            boolean hasChildren = nested != null && !nested.isEmpty(); 
            state.output.writeByte(hasChildren ? 2 : 1);
            measure.writeTo(state.output);
            if (hasChildren)
            {
                for (CallRecord child : nested)
                {
                    state.output.writeBoolean(true);
                    child.writeTo(state.output);
                    if (child.getEntry() != null)
                    {
                        NameEntry entry = child.getEntry();
                        // The name entries of the children and of the record go into state.names,
                        // where writeMeasures later finds them.
                        state.names.put(entry.getId(), entry);
                    }
                }

                // terminate record set
                state.output.writeBoolean(false);
            }
            
            if (measure.getEntry() != null)
            {
                NameEntry entry = measure.getEntry();
                state.names.put(entry.getId(), entry);
            }
        }
    }

    /**
     * Uses the static state's counters, not a state passed in. Counters come first, then every
     * probe through writeProbe, then false, all under the counters lock.
     */
    private static void writeAll(final DataOutputStream dout, IntKeyedRegistry<NameEntry> registry, CallContext[] all, long timeFilter)
        throws IOException
    {
        IntList counters = state.counters;
        synchronized (counters)
        {
            // output timing statistics
            dout.writeInt(counters.size());
            for (int i = 0; i < counters.size(); i ++)
                dout.writeInt(counters.get(i));

            // write call groups
            final byte[] mbBuffer = new byte[8];
            for (ProbeContext e : getState().probes)
                writeProbe(dout, registry, mbBuffer, e, all, timeFilter);

            // terminate the probe records
            dout.writeBoolean(false);
        }
    }

    private static void writeProbe(final DataOutputStream dout, IntKeyedRegistry<NameEntry> registry, final byte[] mbBuffer, ProbeContext e, final CallContext[] all, final long timeFilter) throws IOException
    {
        // Disabled probes write nothing. Others write true, the UTF name, their data with a null
        // Context, then header, snapshot and trailer in that order.
        if (e.isDisabled())
            return;

        dout.writeBoolean(true);
        dout.writeUTF(e.getName());
        e.getConfig().write(dout, mbBuffer, null, false, registry, all, timeFilter);
        e.getConfig().writeHeader(dout);
        e.getConfig().writeSnapshot(dout, false);
        e.getConfig().writeTrailer(dout);
    }

    /**
     * Non-null only between a successful openSnapshot and closeSnapshot or reportError;
     * flushSnapshot and closeSnapshot do nothing while it is null.
     */
    private static DataOutputStream snapshotStream;
    /**
     * Filled by writeAll during openSnapshot; flushSnapshot writes what is left in it after the
     * name registry.
     */
    private static IntKeyedRegistry<NameEntry> snapshotIds;

    /**
     * Close the snapshot stream. If it was open, write the extra entries
     * at the end of the file first.
     * 
     * @return true, if the snapshot file was opened at the time of this call
     */
    static boolean closeSnapshot()
    {
        // Extra entries are written just before the stream closes. If that fails, reportError has
        // already cleared the stream, so false is returned.
        if (snapshotStream != null)
            try
            {
                // write extra entries
                writeEntries(state, snapshotStream);
                snapshotStream.close();
            }
            catch (Throwable t)
            {
                reportError(t);
            }
        boolean open = snapshotStream != null; 
        snapshotStream = null;
        snapshotIds = null;

        return open;
    }

    /**
     * Flush the snapshot data.
     */
    static void flushSnapshot()
    {
        // Any write error closes the stream through reportError, which ends the snapshot.
        if (snapshotStream != null)
            try
            {
                // write local records
                for (CallHistory c : threadCaches.values())
                {
                    if (c == null)
                        continue;

                    CallRecord[] cells = c.entries;
                    if (cells != null)
                        for (CallRecord cell : cells)
                            if (cell != null && cell.size() > 0)
                            {
                                snapshotStream.writeBoolean(true);
                                cell.writeTo(snapshotStream, false);
                            }
                }
                snapshotStream.writeBoolean(false);
                                
                // write name info
                for (NameEntry info : nameRegistry.values())
                {
                    snapshotStream.writeBoolean(true);
                    info.write(snapshotStream);
                    snapshotIds.remove(info.getId());
                }

                // write extra info
                for (NameEntry info2 : snapshotIds.values())
                {
                    snapshotStream.writeBoolean(true);
                    info2.write(snapshotStream);
                }
                snapshotStream.writeBoolean(false);
            }
            catch (Throwable t)
            {
                reportError(t);
            }
    }

    /**
     * Open the snapshot stream.
     * 
     * @param pathInfo host and file path string
     * @param all all call contexts
     * @param timeFilter move start time
     */
    static void openSnapshot(byte[] pathInfo, CallContext[] all, long timeFilter)
    {
        try
        {
            // The path is resolved from pathInfo on every call, unlike ensureFile, which caches it
            // on the state. writeAll then writes counters and probes into the new file with a
            // fresh registry.
            snapshotStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(PathResolver
                    .resolve(pathInfo))));
            snapshotIds = new HashObjectMap<NameEntry>();
            writeAll(snapshotStream, snapshotIds, all, timeFilter);
            
            threadCaches.values().iterator();
        }
        catch (Throwable t)
        {
            // After a failure the stream field is null, so later flushSnapshot and closeSnapshot
            // calls do nothing.
            reportError(t);
        }
    }

    /**
     * Report an error.
     * 
     * @param t error.
     */
    private static void reportError(Throwable t)
    {
        // Prints the error and closes the stream, ignoring any close error, including the one from
        // a stream that is already null, then clears both snapshot fields.
        t.printStackTrace();
        try
        {
            snapshotStream.close();
        }
        catch (Throwable t1)
        {
            // ignore
        }
        snapshotStream = null;
        snapshotIds = null;
    }

    /**
     * Return a probe reading.
     * 
     * @param probes state
     * @param profiler profiler name.
     * @param index reading index
     * @return reading value.
     */
    static long probeValue(ProbeState state, String profiler, int index)
    {
        // An unknown profiler name returns 0, which cannot be told apart from a probe reading of
        // 0.
        ProbeContext e = state.findProbe(profiler);
        if (e != null)
            return e.getConfig().getValue(index);
        return 0;
    }

    private static final int STATUS_NONE = 0;
    private static final int STATUS_ACTIVE = 1;
    private static final int STATUS_PAUSED = 2;
    private static final int STATUS_STOPPED = 3;
    /**
     * Created at class initialization but started only in applyConfig.
     */
    private static ControlSampler sampler = new ControlSampler();
    
    /**
     * -1 means sampling has not started; otherwise it holds the start time in milliseconds. The
     * sampler thread reads it without locking.
     */
    public static long sampleStart = -1;
    /**
     * Default per-thread event cap, changed by setCaps and used as the fallback in applyConfig.
     */
    private static int defaultEventCap = 5000;
    /**
     * Payload cap passed to each new CallHistory in recordCall; changed by setCaps.
     */
    public static int payloadCap = 50;

    /**
     * Update sampling control
     */
    public static void updateSampling()
    {
        IntList counters = state.counters;
        synchronized (counters)
        {
            long now = System.currentTimeMillis();
            // The first call after a reset only stores the start time and interrupts the sampler,
            // so the sampler moves at once from its 1000 ms sleep to 100 ms sampling.
            if (sampleStart == -1)
            {
                sampleStart = now;
                sampler.interrupt();
            }
            else
            {
                // Later calls pass the current number of counters as the index and add an entry if
                // any enabled probe is capturing at that index. The entry is the elapsed time in
                // units of 10 ms: a start of 1000 and a now of 3570 give 257.
                int index = counters.size();
                boolean capturing = false;
                for (ProbeContext e : getState().probes)
                    if (!e.isDisabled())
                        capturing = e.getConfig().isCapturing(index) || capturing;
                if (capturing)
                    counters.add((int) ((now - sampleStart) / 10L));
            }
        }
    }

    /**
     * True only when the sun.arch.data.model property equals "32", and false when the property is
     * absent. Ticket uses it to choose a 32-bit byte swap.
     */
    public static final boolean is32Bit = "32".equals(System.getProperty("sun.arch.data.model"));
    /**
     * One reusable CallRecord per thread, used by createProbeMarker and the two restore methods.
     */
    public static ThreadLocal<CallRecord> threadRecord = new ThreadLocal<CallRecord>()
    {
        protected CallRecord create()
        {
            return new CallRecord();
        }
        
        @Override
        protected CallRecord initialValue()
        {
            return create();
        }
    };
    private static final LinkedList<WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>> weakCaches = 
        new LinkedList<WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>>();
    /**
     * Each thread's record map, registered in weakCaches so clearCaches can reach it; the weak
     * reference does not keep a map alive once nothing else holds it.
     */
    private static ThreadLocal<ConcurrentHashMap<CallRecord, CallRecord>> threadCache = new ThreadLocal<ConcurrentHashMap<CallRecord, CallRecord>>()
    {
        protected ConcurrentHashMap<CallRecord, CallRecord> createMap()
        {
            // The same lock that clearCaches holds while it walks the list.
            synchronized (weakCaches)
            {
                ConcurrentHashMap<CallRecord, CallRecord> m = new ConcurrentHashMap<CallRecord, CallRecord>();
                weakCaches.add(new WeakReference<ConcurrentHashMap<CallRecord, CallRecord>>(m));
                return m;
            }
        }

        @Override
        protected ConcurrentHashMap<CallRecord, CallRecord> initialValue()
        {
            return createMap();
        }
    };
    private static final int NO_INDEX = -1;

    /**
     * Periodically samples the enabled probes.
     */
    private static class ControlSampler extends Thread
    {
        /**
         * Set by updateSamplerProbes and read in run without synchronization.
         */
        private ProbeContext[] probes;

        private ControlSampler()
        {
            // Daemon thread, so it does not keep the JVM running.
            super("_jprofiler_control_sampler");
            setDaemon(true);
        }

        public void setProbes(ProbeContext[] probes)
        {
            this.probes = probes;
        }

        @Override
        public void run()
        {
            while (true)
            {
                try
                {
                    // Sleeps 100 ms while sampling and 1000 ms otherwise. updateSampling and
                    // applyConfig interrupt the sleep, and the interrupt is ignored, so the loop
                    // just continues early.
                    Thread.sleep(sampleStart != -1 ? 100L : 1000L);
                }
                catch (InterruptedException e)
                {
                    // ignore
                }

                // sampleStart and probes are read once per pass, so each pass uses one start time
                // and one probe array even if the fields change meanwhile; the timestamp is
                // milliseconds since sampling started.
                long start = sampleStart;
                ProbeContext[] all = probes;
                if (start > -1)
                {
                    long timestamp = System.currentTimeMillis() - start;
                    for (ProbeContext e : all)
                        if (!e.isDisabled())
                            e.getConfig().sample(timestamp);
                }
                else
                {
                    // While sampling is stopped, the samples of enabled probes are cleared on
                    // every pass.
                    for (ProbeContext e : all)
                        if (!e.isDisabled())
                            e.getConfig().clearSamples();
                }
            }
        }
    } 
    
    /**
     * Serializes applyConfig calls.
     */
    private static final Object configLock = new Object();
    /**
     * True until the first applyConfig finishes, so start can be true only on that first call.
     */
    @GuardedBy("configMonitor")
    private static boolean configApplied = true;
    
    public static void applyConfig(TriggerConfig config)
    {
        synchronized (configLock)
        {
            // start is fixed before any setting changes: recording must be on, this must be the
            // first application, and the native loader must not be loaded.
            boolean start = ProfilerAgent.isRecording() && configApplied && !NativeLoader.loaded;
            try
            {
                // Each setting falls back to its current value, so keys missing from config leave
                // that setting unchanged.
                int eventCap = config.getInt("perThreadEventCap", getEventCap());
                int containerSize = config.getInt("payloadCap", ProbeControl.payloadCap);
                ProbeSettings.annotatePayloads = config.getBoolean("annotateCustomPayloads", 
                        ProbeSettings.annotatePayloads);
                NameEntry.setDescriptorCap(config.getInt("descriptorCap", NameEntry.getDescriptorCap()));
                ProbeRecorder.setHotspotPayloadCap(config.getInt("hotspotPayloadCap", ProbeRecorder.getHotspotPayloadCap()));
                ProbeRecorder.setRetainStack(config.getBoolean("retainStackForHotspotConsolidation", ProbeRecorder.getRetainStack()));
                setCaps(eventCap, containerSize);
                
                // store probes
                for (TriggerConfig probeElementConfig : ActionConfigs.getProbes(config, 
                        "probes").children())
                {
                    // Entries without a name, or naming a probe that is not in state, are ignored.
                    String name = probeElementConfig.getString("name");
                    if (name != null)
                    {
                        ProbeContext probe = state.findProbe(name);
                        if (probe != null)
                        {
                            // A missing or empty "enabled" keeps the probe's state.
                            // Boolean.parseBoolean makes "true" in any letter case enable it and
                            // any other text disable it.
                            String enabledString = probeElementConfig.getString("enabled");
                            ConfigState enabled = ConfigState.UNCHANGED;
                            if (enabledString != null && enabledString.length() > 0)
                                enabled = Boolean.parseBoolean(enabledString) ? ConfigState.ENABLED : ConfigState.DISABLED;

                            // The probe's configuration element, if one exists, takes the entry's
                            // settings before configure receives it, otherwise configure gets
                            // null. annotatePayloads defaults to false for each configured probe.
                            ConfigurationElement metaConfig = ActionConfigs.forProbe(name);
                            if (metaConfig != null)
                                metaConfig.apply(probeElementConfig);
                            probe.configure(metaConfig, enabled, start);
                            probe.getConfig().setAnnotate(probeElementConfig.getBoolean("annotatePayloads", false));
                        }
                    }
                }
            }
            catch (Throwable t1)
            {
                t1.printStackTrace();
            }
            finally
            {
                // Runs even when parsing fails: configApplied is cleared, recorders that are empty
                // or flushing are flushed, and with the logger enabled the sampler gets the probe
                // array, is started if not alive and is interrupted so it picks the array up at
                // once.
                configApplied = false;
                
                for (ProbeContext e : getState().probes)
                {
                    ProbeRecorder rec = e.getConfig();
                    if (rec.isEmpty() || rec.isFlushing())
                        rec.flush(e.getName());
                }
                if (ProbeLogger.isEnabled())
                {
                    updateSamplerProbes();
                    // A Thread can be started only once, so if the sampler has ended, start throws
                    // and the error is ignored.
                    if (!sampler.isAlive())
                        try
                        {
                            sampler.start();
                        }
                        catch (Throwable t)
                        {
                            // ignore
                        }
                    sampler.interrupt();
                }
            }
        }
    }

    public static void updateSamplerProbes()
    {
        // Does nothing while the logger is disabled, so the sampler keeps its previous probe
        // array.
        if (ProbeLogger.isEnabled())
            sampler.setProbes(getState().probes);
    }

    public static void handleThrowable(Throwable e)
    {
        try
        {
            // With early false, rethrowOrRecord only logs; anything that still escapes is printed
            // here.
            rethrowOrRecord(e, false);
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
    }

    public static void rethrowOrRecord(Throwable e, boolean early) throws Throwable
    {
        // Only an early ProbeException is unwrapped and its cause thrown. Every other throwable,
        // and a ProbeException when early is false, is logged and swallowed, and logging errors
        // are ignored as well.
        if (early)
            if (e instanceof ProbeException)
                throw e.getCause();
        try
        {
            ProbeLogger.logError(e);
        }
        catch (Throwable t)
        {
            // ignore
        }
    }
    
    private static short swapBytes16(short v)
    {
        // Swaps the two bytes: 0x1234 becomes 0x3412, and the mask keeps the sign bits of a
        // negative value out of the low byte.
        return (short) (v << 8 | v >> 8 & 0xFF);
    }

    private static int swapBytes32(int v)
    {
        // Swaps each 16-bit half and exchanges the halves, so 0x11223344 becomes 0x44332211; the
        // mask stops the sign of the lower half from spreading into the upper half.
        return swapBytes16((short) v) << 16 | (swapBytes16((short) (v >> 16)) & 0xFFFF);
    }

    private static long swapBytes64(long v)
    {
        // Same scheme for 64 bits, built from two 32-bit swaps.
        return ((long) swapBytes32((int) v)) << 32 | (swapBytes32((int) (v >> 32)) & 0xFFFFFFFFL);
    }
    
    /**
     * A reference to the measurement.
     */
    public static class Ticket implements Serializable
    {
        /**
         * Only id takes part in equals and hashCode; timestamp and count are carried along.
         */
        private int id;
        private long timestamp;
        private int count;

        /**
         * Create an empty ticket.
         */
        public Ticket()
        {
            super();
        }

        /**
         * Create an new call ID.
         * 
         * @param id the localId
         */
        public Ticket(int id)
        {
            super();
            this.id = id;
        }

        /**
         * Create an new call ID.
         * 
         * @param id the localId
         * @param timestamp the timestamp
         */
        public Ticket(int id, long timestamp)
        {
            this(id);
            // On little-endian platforms the timestamp's bytes are reversed. With a 32-bit data
            // model only the low 32 bits are reversed and the int result is sign-extended to long,
            // so 0x11223344 is stored as 0x44332211. On big-endian platforms it is stored
            // unchanged.
            if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
            {
                // fix byte order
                if (is32Bit)
                    this.timestamp = swapBytes32((int) timestamp);
                else
                    this.timestamp = swapBytes64(timestamp);
            }
            else
                this.timestamp = timestamp;
        }

        /**
         * Copy constructor.
         * 
         * @param other to use
         */
        public Ticket(Ticket other)
        {
            // Copies all three fields, whereas withIdAndTimestamp leaves count as it was.
            this.id = other.id;
            this.timestamp = other.timestamp;
            this.count = other.count;
        }

        /**
         * Get the timestamp.
         * 
         * @return timestamp
         */
        public long getTimestamp()
        {
            return this.timestamp;
        }

        /**
         * Set the timestamp.
         * 
         * @param timestamp timestamp to set
         */
        public void setTimestamp(long timestamp)
        {
            this.timestamp = timestamp;
        }

        /**
         * Get count.
         * 
         * @return count
         */
        public int getCount()
        {
            return this.count;
        }

        /**
         * Set count.
         * 
         * @param count to set
         */
        public void setCount(int count)
        {
            this.count = count;
        }

        /**
         * Get localId.
         * 
         * @return localId.
         */
        public int getId()
        {
            return this.id;
        }

        /**
         * Set id and timestamp.
         * 
         * @param id callId to set
         * @param timestamp the timestamp
         * @return this
         */
        public Ticket withIdAndTimestamp(int id, long timestamp)
        {
            // Sets both fields directly, without the byte-order handling of the two-argument
            // constructor; count is kept.
            this.id = id;
            this.timestamp = timestamp;
            return this;
        }

        @Override
        public String toString()
        {
            // Fields are written in base 36: id 100, timestamp 1296 and count 2 give
            // "C1:2s:100:2", and count stays decimal.
            return "C1:" + Integer.toString(this.id, Character.MAX_RADIX) + ":"
                    + Long.toString(this.timestamp, Character.MAX_RADIX) + ":" + count;
        }

        /**
         * Format a string to use for serialization of this record using plain
         * ASCII characters.
         * 
         * @return property string
         */
        public String toHeaderValue()
        {
            // Same string as toKeyString, session ID included.
            return toKeyString();
        }

        public String toKeyString()
        {
            // The session ID comes from ProfilerAgent on each call, not from the ticket.
            return formatKey(this.id, ProfilerAgent.getSessionId(), this.timestamp, count);
        }

        /**
         * Format a call key.
         * 
         * @param id callId
         * @param sessionId sessionId to format
         * @param timestamp the timestamp
         * @param count count
         * @return property string
         */
        public static String formatKey(int id, long sessionId, long timestamp, int count)
        {
            // Example: id 100, session 36, timestamp 1296 and count 2 give "R1:2s:10:100:2".
            return "R1:" + Integer.toString(id, Character.MAX_RADIX) + ":"
                    + Long.toString(sessionId, Character.MAX_RADIX) + ":"
                    + Long.toString(timestamp, Character.MAX_RADIX) + ":" + count;
        }

        @Override
        public boolean equals(Object obj)
        {
            if (this == obj)
                return true;
            if (!(obj instanceof Ticket))
                return false;
            Ticket other = (Ticket) obj;
            // Tickets with the same id are equal even when timestamp or count differ, which
            // matches hashCode.
            if (this.id == other.id)
                return true;
            return false;
        }

        @Override
        public int hashCode()
        {
            return this.id;
        }
    }

    /**
     * Write name entries, each preceded by a true flag and followed by a
     * terminating false flag.
     * 
     * @param out output.
     * @param entries entries to write.
     * @param unwrittenOnly skip entries that were already written.
     */
    public static void writeNames(DataOutput out, Collection<NameEntry> entries, boolean unwrittenOnly) throws IOException
    {
        for (NameEntry entry : entries)
        {
            // Every entry written is flagged, so a second call with unwrittenOnly writes only the
            // false terminator unless resetMeasures has cleared the flags.
            if (unwrittenOnly && entry.isWritten())
                continue;
            out.writeBoolean(true);
            entry.write(out);
            entry.setWritten(true);
        }
        out.writeBoolean(false);
    }

    /**
     * Read name entries written as ID and name pairs.
     * 
     * @param in input.
     * @param consumer receiver of each pair.
     */
    public static void readNames(DataInput in, NameConsumer consumer) throws IOException
    {
        // Reads until a false flag; each entry is an int followed by a UTF string, both passed to
        // the consumer.
        while (in.readBoolean())
            consumer.accept(in.readInt(), in.readUTF());
    }

    static long registerCallMethod(String name)
    {
        // With call tracking disabled nothing is looked up and 0 is returned. Otherwise the name
        // is looked up as a method with cost 3, passed to the current context's exitId and
        // returned.
        if (CallTracking.isEnabled())
        {
            CallContext ctx = CallContext.current();
            long id = lookupId(name, 3);
            ctx.exitId(id, 3);
            return id;
        }
        return 0;
    }
}
