/*
 * Serves a demo login from generated data. Dashboard and sample queries go to a DemoDataGenerator
 * and a DemoSampleGenerator built for this session. The transaction views return null and the VM
 * data is an empty list. The sample methods of a normal session are answered by the same
 * generator, and any argument it has no use for is dropped. The factory exports and registers the
 * session, and unreferenced undoes both.
 */
package com.torrenex.server.core.demo;

import com.welneria.framework.listener.Counter;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.user.User;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.ThresholdIdentifier;

import com.torrenex.server.api.ActiveRegistry;
import com.torrenex.server.core.ClientSession;

import java.rmi.server.Unreferenced;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The session of a demo login. It answers from made-up data; there is no stored transaction data,
 * so the transaction views are empty (null). Like ClientSession it leaves the open connections when
 * no client holds it any more.
 */
public class DemoSession implements DemoConnection, Unreferenced {

    private final User user;
    private final DemoDataGenerator data;
    private final DemoSampleGenerator samples;
    private final ActiveRegistry registry;

    /**
     * Each session builds its own generators over the data source it is given. DemoSessionFactory
     * passes the same source to every session, so they share its VMs, clock and Random.
     */
    public DemoSession(User user, DemoDataSource dataSource, ActiveRegistry registry) {
        this.user = user;
        this.registry = registry;
        this.data = new DemoDataGenerator(dataSource);
        this.samples = new DemoSampleGenerator(dataSource);
    }

    @Override
    public User getUser() {
        return user;
    }

    @Override
    public TransactionTreeData getTransactionTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim) {
        // Null here means there is no transaction data; the next two methods answer the same way.
        return null;
    }

    @Override
    public TransactionTreeData getSimpleTransactionTreeData(TransactionCursor cursor, boolean removeEmpty) {
        return null;
    }

    @Override
    public ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean emptyOnUnavailable, int limit) {
        return null;
    }

    @Override
    public Group<Map<ThresholdIdentifier, Counter>> getRootGroup() {
        return data.getRootGroup();
    }

    @Override
    public DashboardTimeline getTimeline(SparkLineRange range) {
        return data.getTimeline(range);
    }

    @Override
    public Collection<DashboardTransaction> getTransactions() {
        return data.getTransactions();
    }

    @Override
    public SampleCursor getFirstSampleCursor() {
        return samples.getFirstCursor();
    }

    @Override
    public SampleCursor getAdjacentSampleCursor(SampleCursor cursor, CursorDirection direction) {
        return samples.getAdjacentCursor(cursor, direction);
    }

    @Override
    public SampleData getSampleData(SampleCursor cursor) {
        return samples.getSampleData(cursor);
    }

    @Override
    public SampleHistogramData getSampleHistogram() {
        return samples.getHistogram();
    }

    @Override
    public Set<TransactionInfo> getSampleTransactionInfos(SampleTransactionNameSource source) {
        Set<TransactionInfo> infos = samples.getTransactionInfos(source);
        // The generator's set is copied into a LinkedHashSet, which keeps its iteration order; a
        // null set is returned as null.
        return infos == null ? null : new LinkedHashSet<>(infos);
    }

    @Override
    public SamplingTreeNode getSampleCallTree(long from, long until) {
        return samples.getCallTree(from, until);
    }

    /*
     * The stored samples and the VMs of a logged-in session: the made-up samples answer, there are
     * no live VMs.
     */

    @Override
    public SampleCursor nextCursor(SampleCursor cursor, CursorDirection direction) {
        // This steps exactly as getAdjacentSampleCursor does.
        return samples.getAdjacentCursor(cursor, direction);
    }

    @Override
    public SampleCursor getCursor(TransactionInfo transaction, com.torrenex.agent.config.transactions.PolicyEventType eventType, com.torrenex.data.vmdata.VM vm,
            long time, com.torrenex.data.transactions.TransactionTreeInterval interval) {
        // Whatever the transaction, event type, VM, time and interval, the answer is the first
        // generated cursor.
        return samples.getFirstCursor();
    }

    @Override
    public Set<TransactionInfo> getSampleNames(com.torrenex.data.vmdata.VM vm, long time, com.torrenex.agent.config.transactions.PolicyEventType eventType) {
        // This gives the sampled transaction names whatever the VM, time and event type, and going
        // through getSampleTransactionInfos also makes it a copy.
        return getSampleTransactionInfos(SampleTransactionNameSource.SAMPLED);
    }

    @Override
    public SamplingTreeNode getAverageSample(SampleCursor cursor, long start, long end) {
        // The cursor is not used; the answer is the generated call tree from start to end.
        return samples.getCallTree(start, end);
    }

    @Override
    public SampleHistogramData getHistogram(SampleCursor cursor) {
        // Every cursor gets the same histogram.
        return samples.getHistogram();
    }

    @Override
    public java.util.List<com.torrenex.data.vmdata.VmDataHolder> getVmData(com.torrenex.data.vmdata.VmFilter filter, SparkLineRange range,
            Collection<com.torrenex.data.vmdata.TelemetryType> telemetryTypes) {
        // The list is empty but never null, because a demo login has no live VMs.
        return java.util.Collections.emptyList();
    }

    @Override
    public void unreferenced() {
        // This follows the same order as ClientSession.unreferenced: the session leaves the open
        // connections, then it is unexported.
        registry.unregister(this);
        ClientSession.unexport(this);
    }
}
