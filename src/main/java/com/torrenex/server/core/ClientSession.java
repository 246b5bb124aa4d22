/*
 * Implements a remote session that passes each query unchanged to one of three back ends:
 * transaction views to the cursor provider, sample queries to the sample service and VM data to
 * the live history. Modifications pushed in through the listener interface wait in a list until
 * takeModifications drains it. The session must be exported with export before clients can call
 * it. RMI's distributed garbage collection later calls unreferenced, which removes the session
 * from the registry and unexports it.
 */
package com.torrenex.server.core;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.backend.config.SamplingSettings;
import com.torrenex.backend.event.Modification;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.TelemetryType;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmDataHolder;
import com.torrenex.data.vmdata.VmFilter;
import com.torrenex.sampling.api.SampleService;
import com.torrenex.server.history.LiveHistory;
import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.server.api.ServerAccess;

import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.rmi.server.Unreferenced;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The session of a logged-in user. It reads the transaction views through the cursor provider, the
 * stored samples through the sample service and the VMs through the live history, and receives the modifications of its user. When no client holds it any more, RMI calls
 * unreferenced and the session leaves the open connections.
 */
public class ClientSession implements ClientConnection, UserModificationListener, Unreferenced {

    private final User user;
    private final ServerAccess server;
    private final CursorProvider cursorProvider;
    private final ActiveRegistry registry;
    private final SampleService samples;
    private final LiveHistory liveHistory;
    private final SamplingSettings settings;
    /**
     * onModification fills this list and takeModifications empties it. Both lock the session, so a
     * modification that arrives during a take is either in the returned copy or kept for the next
     * take.
     */
    private final List<Modification> modifications = new ArrayList<>();

    public ClientSession(User user, ServerAccess server, CursorProvider cursorProvider, ActiveRegistry registry, SampleService samples,
            LiveHistory liveHistory, SamplingSettings settings) {
        this.user = user;
        this.server = server;
        this.cursorProvider = cursorProvider;
        this.registry = registry;
        this.samples = samples;
        this.liveHistory = liveHistory;
        this.settings = settings;
    }

    /**
     * Exports a session (or the server object) on the given port, the one of the RMI registry.
     */
    public static void export(java.rmi.Remote remote, int port) throws RemoteException {
        UnicastRemoteObject.exportObject(remote, port);
    }

    public static void unexport(java.rmi.Remote remote) {
        try {
            // Passing true removes the object even while calls on it are still running. An object
            // that is not exported raises NoSuchObjectException, which is ignored, so unexporting
            // the same object twice is harmless.
            UnicastRemoteObject.unexportObject(remote, true);
        } catch (NoSuchObjectException e) {
            // not exported (any more)
        }
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public TransactionTreeData getTransactionTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim) {
        return cursorProvider.getTreeData(cursor, removeEmpty, trim);
    }

    @Override
    public TransactionTreeData getSimpleTransactionTreeData(TransactionCursor cursor, boolean removeEmpty) {
        // The simple tree is the flat tree with its last flag fixed to false.
        return cursorProvider.getFlatTreeData(cursor, removeEmpty, false);
    }

    @Override
    public ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean emptyOnUnavailable, int limit) {
        return cursorProvider.getHotspots(cursor, emptyOnUnavailable, limit);
    }

    @Override
    public SampleData getSampleData(SampleCursor cursor) {
        // This and the next four sample queries go to the sample service with their arguments
        // untouched.
        return samples.getSampleData(cursor);
    }

    @Override
    public SampleCursor nextCursor(SampleCursor cursor, CursorDirection direction) {
        return samples.nextCursor(cursor, direction);
    }

    @Override
    public SampleCursor getCursor(TransactionInfo transaction, PolicyEventType eventType, VM vm, long time, TransactionTreeInterval interval) {
        return samples.getCursor(transaction, eventType, vm, time, interval);
    }

    @Override
    public Set<TransactionInfo> getSampleNames(VM vm, long time, PolicyEventType eventType) {
        return samples.getSampleNames(vm, time, eventType);
    }

    @Override
    public SamplingTreeNode getAverageSample(SampleCursor cursor, long start, long end) {
        return samples.getAverageSample(cursor, start, end);
    }

    @Override
    public SampleHistogramData getHistogram(SampleCursor cursor) {
        return samples.getHistogram(cursor);
    }

    @Override
    public List<VmDataHolder> getVmData(VmFilter filter, SparkLineRange range, Collection<TelemetryType> telemetryTypes) {
        // The frequency unit is read from the sampling configuration on every call, so a changed
        // setting applies to the next fetch.
        return liveHistory.fetch(filter, range, telemetryTypes, settings.getConfig(false).getFrequencyUnit());
    }

    @Override
    public synchronized void onModification(Modification modification) {
        modifications.add(modification);
    }

    /**
     * The modifications received since the last call.
     */
    public synchronized List<Modification> takeModifications() {
        // The copy is made before clearing, so the caller gets its own list and each modification
        // is returned by one take only.
        List<Modification> taken = new ArrayList<>(modifications);
        modifications.clear();
        return taken;
    }

    @Override
    public void unreferenced() {
        // RMI calls this once no client holds a reference. The session first leaves the open
        // connections and only then stops accepting calls.
        registry.unregister(this);
        unexport(this);
    }
}
