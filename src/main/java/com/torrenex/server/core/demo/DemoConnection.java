/*
 * Adds the queries of a demo login to the client connection: dashboard groups with their threshold
 * counters, time lines and transactions, and a sample browser that starts at a first cursor and
 * steps to adjacent ones. Each method can throw RemoteException because clients call it over RMI.
 */
package com.torrenex.server.core.demo;

import com.welneria.framework.listener.Counter;
import com.torrenex.common.util.CursorDirection;
import com.torrenex.data.dashboard.DashboardTimeline;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.Group;
import com.torrenex.data.sampling.SampleCursor;
import com.torrenex.data.sampling.SampleData;
import com.torrenex.data.sampling.SampleHistogramData;
import com.torrenex.data.sampling.SampleTransactionNameSource;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.vmdata.SparkLineRange;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.server.api.ClientConnection;
import com.torrenex.agent.sampling.SamplingTreeNode;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A demo session: the dashboard's groups, time lines and transactions, and the stored samples,
 * all made up by DemoDataGenerator and DemoSampleGenerator.
 */
public interface DemoConnection extends ClientConnection {

    Group<Map<ThresholdIdentifier, Counter>> getRootGroup() throws RemoteException;

    DashboardTimeline getTimeline(SparkLineRange range) throws RemoteException;

    Collection<DashboardTransaction> getTransactions() throws RemoteException;

    SampleCursor getFirstSampleCursor() throws RemoteException;

    /**
     * The cursor is one obtained from getFirstSampleCursor or from an earlier step, and the
     * direction decides which neighbour comes back.
     */
    SampleCursor getAdjacentSampleCursor(SampleCursor cursor, CursorDirection direction) throws RemoteException;

    SampleData getSampleData(SampleCursor cursor) throws RemoteException;

    SampleHistogramData getSampleHistogram() throws RemoteException;

    Set<TransactionInfo> getSampleTransactionInfos(SampleTransactionNameSource source) throws RemoteException;

    /**
     * DemoSession passes from and until to the sample generator's call tree unchanged.
     */
    SamplingTreeNode getSampleCallTree(long from, long until) throws RemoteException;
}
