/*
 * Accumulates transaction trees, session trees, end-user transaction groups and counts for one
 * timestamp, and stores them when the timestamp changes or the context says a flush is due. Both
 * recording entry points first call flushIfNeeded, so data for an earlier timestamp is stored
 * before new data is merged in. storeGroupData writes everything, forwards it to the delegate's
 * recorder, marks the flush and resets every accumulator. The recording methods synchronize on the
 * recorder, while the volatile completion check is set and read without that lock.
 */
package com.torrenex.recording.transactions;

import com.torrenex.agent.base.collect.tree.sink.SimpleTreeSink;
import com.torrenex.agent.base.collect.tree.sink.TreeSink;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.message.EndUserTransaction;
import com.torrenex.agent.message.EndUserTransactionResult;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.NamingPart;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.vmdata.VM;
import com.torrenex.data.vmdata.VmIdentifier;
import com.torrenex.history.HistoryStore;
import com.torrenex.server.history.collect.DataCollector;
import com.torrenex.server.history.visitors.TreeAggregator;
import com.torrenex.server.history.visitors.VisitorFactory;
import com.torrenex.core.sampling.SampleFrequency;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.storage.codec.AggregatedTransactionTree;
import com.torrenex.backend.config.SamplingSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Collects transaction trees and end-user transaction groups and stores them per timestamp.
 */
public class TransactionRecorder {
    /**
     * Consulted with the flush's "now" on every flush; once it returns true it is dropped.
     */
    public interface CompletionCheck {
        boolean completed(long timestamp);
    }

    private final HistoryStore context;
    /**
     * Both trees are replaced with new instances after each store instead of being emptied.
     */
    private TransactionTree transactions = new TransactionTree();
    private TransactionTree sessionTransactions = new TransactionTree();
    private Map<String, EndUserTransaction> groups = new HashMap<>();
    /**
     * Zero means nothing has been recorded since the last store; flushIfNeeded branches on this.
     */
    private long lastTimestamp;
    private long lastFlushed;
    /**
     * Summed counts divided by count gives the average passed to storage; both are reset after
     * each store.
     */
    private long totalCount;
    private Set<VM> vms = new HashSet<>();
    private Set<VmIdentifier> vmIdentifiers = new HashSet<>();
    private int count;
    /**
     * The three usage sinks collect VM ids only when the agent is pooled.
     */
    private TreeSink treeUsage = new SimpleTreeSink();
    private TreeSink collectionUsage = new SimpleTreeSink();
    private TreeSink vmUsage = new SimpleTreeSink();
    private final VisitorFactory visitorFactory;
    private final TreeAggregator treeVisitor = new TreeAggregator();
    private final DataCollector dataCollector;
    private final boolean pooled;
    private volatile CompletionCheck completion;

    public TransactionRecorder(HistoryStore context, StatementFactory statements, SamplingSettings settings) {
        this.context = context;
        this.visitorFactory = new VisitorFactory(statements);
        this.dataCollector = new DataCollector(context, statements, settings);
        this.pooled = context.getAgent().getType() == VmType.POOL;
    }

    public synchronized void recordVmTree(long now, VM vm, AggregatedTransactionTree transactionTree, AggregatedTransactionTree sessionTree,
            Collection<? extends EndUserTransactionResult> results, long time, long offset,
            int count, StatementFactory statements) {
        // Stores any pending earlier-timestamp data first, so this recording is never mixed into
        // it.
        flushIfNeeded(now, time, offset, statements);
        addGroups(results);
        transactionTree.visit(visitorFactory.visitorFor(transactionTree, this.transactions));
        sessionTree.visit(visitorFactory.visitorFor(sessionTree, this.sessionTransactions));
        if (pooled) {
            this.vmUsage.record(vm.getId());
            // collectionUsage counts only VMs that reported end-user results, and treeUsage only
            // VMs whose session tree has children, while vmUsage counts every VM.
            if (!results.isEmpty()) {
                this.collectionUsage.record(vm.getId());
            }
            if (sessionTree.getChildCount() > 0) {
                this.treeUsage.record(vm.getId());
            }
        }
        this.vms.add(vm);
        // Each VM recording adds its count but raises count by one, so the stored average is per
        // recording: counts 10, 20 and 30 give 60/3 = 20.
        this.totalCount += count;
        this.count++;
        this.lastTimestamp = time;
        // If the context reports a flush is due for the VMs seen so far, the data is stored now
        // under the current time instead of waiting for the next timestamp.
        if (context.shouldFlush(vms, vmIdentifiers)) {
            storeGroupData(now, statements, time, offset);
        }
    }

    public synchronized void flushIfNeeded(long now, long time, long offset, StatementFactory statements) {
        // Derives the values of one recording interval earlier; for example, time 60000 with a
        // 10000 ms interval gives previousTime 50000, and the offset moves back by the interval in
        // nanoseconds.
        long previous = now - 1;
        long previousTime = time - TransactionDataInterval.getRecordingInterval().getMillis();
        long previousOffset = offset - TransactionDataInterval.getRecordingInterval().getNanos();
        // A pending timestamp that differs from the incoming one is stored under the previous
        // interval's values.
        if (lastTimestamp != 0 && lastTimestamp != time) {
            /*
             * New timestamp, flush group data
             */
            storeGroupData(previous, statements, previousTime, previousOffset);
        } else if (lastTimestamp == 0) {
            // With nothing pending, the session store still gets an entry for the previous
            // interval, with average 0.
            this.context.getStore().storeSessions(this.transactions, sessionTransactions, previousTime, previousOffset, 0);
        }
        // storeGroupData above already marks the flush at previous, which sets lastFlushed to
        // previous, so this runs only when no store happened and at most once per now value.
        if (lastFlushed < previous) {
            markFlushed(previous, previousTime, previousOffset);
        }
    }

    private void clearCompletion(long now) {
        // Reads the volatile field once, so the null check and the call use the same instance even
        // if setCompletion runs at the same time.
        CompletionCheck completion = this.completion;
        if (completion != null && completion.completed(now)) {
            this.completion = null;
        }
    }

    /**
     * Called by another recorder's storeGroupData to pass on its accumulated data; unlike
     * recordVmTree, it adds the sender's total as size and its recording count as count, so the
     * combined average stays per recording.
     */
    protected synchronized void recordTransactions(long now, VmIdentifier vm, TransactionTree transactions,
            TransactionTree sessionTransactions, Collection<EndUserTransaction> results, long time,
            long offset, long size, int count, StatementFactory statements) {
        flushIfNeeded(now, time, offset, statements);
        addGroups(results);
        transactions.visit(this.treeVisitor.visitorFor(transactions, this.transactions));
        sessionTransactions.visit(this.treeVisitor.visitorFor(sessionTransactions, this.sessionTransactions));
        this.vmIdentifiers.add(vm);
        this.totalCount += size;
        this.count += count;
        this.lastTimestamp = time;
        if (context.shouldFlush(vms, vmIdentifiers)) {
            storeGroupData(now, statements, time, offset);
        }
    }

    private void addGroups(Collection<? extends EndUserTransactionResult> results) {
        // Groups are keyed by name: the first result for a name creates an empty group and every
        // result, including that first one, is merged into it.
        for (EndUserTransaction result : (Collection<EndUserTransaction>) (Collection) results) {
            EndUserTransaction group = this.groups.computeIfAbsent(result.getName(), 
                    n -> new EndUserTransaction(result.getName()));
            group.merge((EndUserTransactionResult) result);
            // merge has added count and duration already
        }
    }

    @DbOperation(naming = @NamingPart(text = "store group data"))
    private void storeGroupData(long now, StatementFactory statements, long time, long offset) {
        // Integer average with truncation, for example 7/2 gives 3; with no recordings it is 0
        // rather than dividing by zero.
        int avg;
        if (this.count > 0) {
            avg = (int) (this.totalCount / this.count);
        } else {
            avg = 0;
        }
        // Groups and sessions are stored under lastTimestamp, while transactions use the time
        // argument, which flushIfNeeded sets to the previous interval.
        statements.storeGroups(this.transactions, sessionTransactions, groups.values(), context.getAgent(),
                this.lastTimestamp, avg, this.vmUsage, this.treeUsage, this.collectionUsage);
        statements.storeTransactions(time, offset, context, transactions, avg);
        this.context.getStore().storeSessions(this.transactions, sessionTransactions, this.lastTimestamp, offset, avg);
        /*
         * Forward to the delegate's recorder as well
         */
        if (this.context.getDelegate() != null) {
            // Runs before the reset below because it passes the accumulated trees, groups and
            // counts.
            this.context.getDelegate().getRecorder().recordTransactions(now,
                    context.getAgent().getUnqualifiedIdentifier(), this.transactions, this.sessionTransactions, groups.values(),
                    this.lastTimestamp, offset, totalCount, count, statements);
        }
        // The flush is marked at the now passed in; when called from flushIfNeeded, this is the
        // previous value.
        markFlushed(now, time, offset);
        this.totalCount = 0;
        this.count = 0;
        // Clearing lastTimestamp marks that nothing is pending, which flushIfNeeded relies on.
        this.lastTimestamp = 0;
        this.collectionUsage.clear();
        this.treeUsage.clear();
        this.vmUsage.clear();
        this.vms.clear();
        this.vmIdentifiers.clear();
        this.transactions = new TransactionTree();
        this.sessionTransactions = new TransactionTree();
        this.groups.clear();
    }

    private void markFlushed(long now, long time, long offset) {
        this.lastFlushed = now;
        // Samples and the sampling window are updated only by a recorder without a delegate.
        if (context.getDelegate() == null) {
            context.recordSample(offset, time, SampleFrequency.DEFAULT);
            context.updateSamplingWindow(time, offset);
        }
        clearCompletion(now);
    }

    public DataCollector getDataCollector() {
        return this.dataCollector;
    }
    
    /**
     * Not synchronized; the volatile field makes the new check visible to the next flush.
     */
    public void setCompletion(CompletionCheck completion) {
        this.completion = completion;
    }
}
