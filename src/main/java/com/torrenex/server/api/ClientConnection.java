package com.torrenex.server.api;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.SamplingTreeNode;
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

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The session of one logged-in client, reached over RMI.
 */
public interface ClientConnection extends Remote {

    User getUser() throws RemoteException;

    TransactionTreeData getTransactionTreeData(TransactionCursor cursor, boolean removeEmpty, boolean trim) throws RemoteException;

    /**
     * The flat tree: one top-level node per transaction with its own time.
     */
    TransactionTreeData getSimpleTransactionTreeData(TransactionCursor cursor, boolean removeEmpty) throws RemoteException;

    ProbeHotspots getProbeHotspots(TransactionCursor cursor, boolean emptyOnUnavailable, int limit) throws RemoteException;

    /*
     * The stored samples, as SampleService answers them.
     */

    SampleData getSampleData(SampleCursor cursor) throws RemoteException;

    SampleCursor nextCursor(SampleCursor cursor, CursorDirection direction) throws RemoteException;

    SampleCursor getCursor(TransactionInfo transaction, PolicyEventType eventType, VM vm, long time, TransactionTreeInterval interval) throws RemoteException;

    Set<TransactionInfo> getSampleNames(VM vm, long time, PolicyEventType eventType) throws RemoteException;

    SamplingTreeNode getAverageSample(SampleCursor cursor, long start, long end) throws RemoteException;

    SampleHistogramData getHistogram(SampleCursor cursor) throws RemoteException;

    /**
     * The VMs of the live history with the spark lines of the given telemetries, in the frequency
     * unit of the global settings.
     */
    List<VmDataHolder> getVmData(VmFilter filter, SparkLineRange range, Collection<TelemetryType> telemetryTypes) throws RemoteException;
}
