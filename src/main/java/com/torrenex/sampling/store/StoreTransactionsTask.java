/*
 * Database action that stores one transaction result for a VM. run builds two aggregated trees,
 * one from the transaction tree and one from the backtrace, through a shared statement cache. Its
 * listener reports each kind of cap overflow once for each store flag. writeTrees inserts the
 * sample and writes transaction rows for every interval, plus end-user and overdue rows when there
 * is data for them. It then hands both trees to the history store if one exists.
 */
package com.torrenex.sampling.store;

import com.torrenex.agent.config.VmType;
import com.torrenex.agent.message.TransactionResult;
import com.torrenex.storage.codec.NodeWriter;
import com.torrenex.annotation.DbOperation;
import com.torrenex.annotation.NamingPart;
import com.torrenex.data.transactions.TransactionDataInterval;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.common.DatabaseRunner;
import com.torrenex.history.HistoryStore;
import com.torrenex.sampling.store.codec.StatementBuilder;
import com.torrenex.storage.codec.StatementCache;
import com.torrenex.storage.codec.TransactionTreeBuilder;
import com.torrenex.storage.codec.AggregatedTransactionTree;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

class StoreTransactionsTask extends DatabaseRunner.DatabaseAction {

    final TransactionResult transaction;

    final TransactionWriter owner;

    StoreTransactionsTask(TransactionWriter owner, String ident, TransactionResult transaction) {
        super(ident);
        this.owner = owner;
        this.transaction = transaction;
    }

    @Override
    @DbOperation(naming = @NamingPart(text = "store transactions"),
        group = "storeTransactions")
    public void run(Connection conn)
        throws Exception {
        // The cache handle is bound to this connection and is closed when run ends, after all
        // writes are done.
        try (StatementCache.CacheHandle cache = owner.store.statementCache.open(conn)) {
            long t0 = owner.tree.getConfig().getRecordingConfig().getThreshold();
            TransactionTreeBuilder builder = new TransactionTreeBuilder(owner.store.statementCache, cache,
                owner.store.callSiteCache, new TransactionTreeBuilder.CapListener() {

                    @Override
                    public void onOverflow() {
                        // compareAndSet on the store's flag lets only the first overflow that sees
                        // the flag unset send a report; later overflows stay silent.
                        if (owner.store.overflowReported.compareAndSet(false, true)) {
                            owner.store.notifier.report(owner.vm.getParentIdentifier(), "Too many call sites recorded",
                                "The configured call site cap has been reached. No further call sites will be recorded.\n\nThe amount of transactions you are recording is too high, please change the transaction naming scheme in the recording config to generated fewer transaction.\n\nYou can configure the cap in the general settings.",
                                null, owner.vm);
                        }
                    }

                    @Override
                    public void onTransactionCapped(String first) {
                        // Reports once in the same way, with the first capped transaction's name
                        // in the text.
                        if (owner.store.transactionCapReported.compareAndSet(false, true)) {
                            owner.store.notifier.report(owner.vm.getParentIdentifier(), "Too many transactions recorded",
                                "The configured transaction cap has been reached. Additional transactions will be grouped under the name:\n\n<capped description>\n\nThe first capped transaction was named:\n\n" + first
                                    + "\n\nPlease change the transaction naming scheme in the recording config to generated fewer transaction. You can configure the cap in the general settings.",
                                null, owner.vm);
                        }
                    }

                    @Override
                    public void onPayloadCapped(String first) {
                        if (owner.store.payloadCapReported.compareAndSet(false, true)) {
                            owner.store.notifier.report(owner.vm.getParentIdentifier(), "Too many payloads recorded",
                                "The configured payload cap has been reached. Additional payloads will be grouped under the name:\n\n<capped description>\n\nThe first capped payload was named:\n\n" + first
                                    + "\n\nYou can configure the cap in the general settings.",
                                null, owner.vm);
                        }
                    }
                });
            // Arguments are evaluated left to right, so l1 is built from the transaction tree
            // before l2 is built from the backtrace; both use the VM id.
            writeTrees(conn, cache, builder.buildTree(transaction.getTransactionTree(), owner.vm.getId()),
                builder.buildTree(transaction.getBacktrace(), owner.vm.getId()));
        }
    }

    public void writeTrees(Connection conn, StatementCache.CacheHandle cache, AggregatedTransactionTree l1,
        AggregatedTransactionTree l2)
        throws SQLException, IOException {
        // The sample is inserted before any rows are written, using l1 only.
        owner.store.insertSample(owner.group, owner.time, owner.tree.getStorage(), l1, transaction.getSampleInfo());

        // pooled VMs are stored in region 2, all others in region 0
        int region = (owner.vm.getType() == VmType.POOLED) ? 2 : 0;
        // each result goes into its minute, hour and day slot, so every view reads the stored
        // interval of its own length
        for (TransactionDataInterval interval : TransactionDataInterval.values()) {
            // The start passed on is owner.time floored by each interval, so the rows of one
            // result differ only in their interval start.
            writeRows(conn, cache, l1, l2, region, interval, interval.getFloorStartTime(owner.time));
        }
        HistoryStore history = owner.tree.getStorage().getHistoryStore();
        if (history != null) {
            // The current wall-clock time and owner.time go in as milliseconds, with owner.time
            // also converted to nanoseconds, so 1500 ms becomes 1,500,000,000 ns; the sample info
            // is narrowed to int.
            history.getRecorder().recordVmTree(System.currentTimeMillis(), owner.vm, l1, l2,
                transaction.getEndUserTrees().values(), owner.time, TimeUnit.MILLISECONDS.toNanos(owner.time),
                (int) transaction.getSampleInfo(), owner.store);
            history.getChecker().check(l1, l2, owner.store.notifier,
                owner.time, System.nanoTime(), owner.vm);
        }
    }

    /**
     * Each data type opens its own statement for the interval, and try-with-resources closes each
     * one before the next type is written.
     */
    private void writeRows(Connection conn, StatementCache.CacheHandle cache, AggregatedTransactionTree l1,
        AggregatedTransactionTree l2, int region, TransactionDataInterval interval, long time)
        throws SQLException, IOException {
        try (PreparedStatement ps = StatementBuilder.createStatement(conn,
            interval,
            TransactionDataType.TRANSACTION)) {

            owner.store.writeNode(l1, new NodeWriter.EntryNodeWriter(owner.store.statementCache,
                cache, ps),
                owner.vm.getId(), (byte) region, time,
                transaction.getSampleInfo(), NodeWriter.NODE_TYPE_TRANSACTION);
        }
        // End-user and overdue statements are created only when there is data, so a result with no
        // end-user trees and an empty backtrace writes transaction rows only.
        if (transaction.getEndUserTrees().size() > 0) {
            try (PreparedStatement ps = StatementBuilder.createStatement(conn,
                interval,
                TransactionDataType.END_USER)) {

                owner.store.writeEndUserTrees(transaction.getEndUserTrees().values(),
                    cache, ps,
                    owner.vm.getId(), (byte) region, time,
                    transaction.getSampleInfo(), NodeWriter.NODE_TYPE_TRANSACTION);
            }
        }
        if (l2.getChildCount() > 0) {
            try (PreparedStatement ps = StatementBuilder.createStatement(conn,
                interval,
                TransactionDataType.OVERDUE)) {
                owner.store.writeNode(l2, new NodeWriter.EntryNodeWriter(owner.store.statementCache,
                    cache, ps),
                    owner.vm.getId(), (byte) region, time,
                    transaction.getSampleInfo(), NodeWriter.NODE_TYPE_TRANSACTION);
            }
        }
    }
}
