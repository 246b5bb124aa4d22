package com.torrenex.backend.stats;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.backend.store.CursorProvider;
import com.torrenex.common.cursor.ScopedCursor;
import com.torrenex.data.dashboard.DashboardTransaction;
import com.torrenex.data.dashboard.TransactionCount;
import com.torrenex.data.transactions.TimeRequirement;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.util.function.BiConsumer;

/**
 * The transaction counts of a VM or group over a time range, read from the stored minute slots.
 */
@Singleton
public class VmStatsLoader {

    @Inject
    private CursorProvider cursorProvider;

    public TransactionCount loadStats(VM vm, long start, long end) {
        DashboardTransaction count = new DashboardTransaction(vm.getDisplayHierarchyPath(), null);
        visitSlots(vm, TransactionDataType.TRANSACTION, start, end, (slotStart, root) -> countTransactions(root, count));
        visitSlots(vm, TransactionDataType.OVERDUE, start, end, (slotStart, root) -> {
            for (TransactionTree transaction : root.children()) {
                count.countOverdue(transaction.getCount());
            }
        });
        return count;
    }

    /**
     * Counts the top-level transactions by the policy outcome of their nodes; a VM node of a
     * group's data is looked through.
     */
    private static void countTransactions(TransactionTree parent, DashboardTransaction count) {
        for (TransactionTree child : parent.children()) {
            if (child.isVm()) {
                countTransactions(child, count);
            } else {
                count.count(child.getPolicyType(), child.getCount(), child.getTime());
            }
        }
    }

    /**
     * Hands the call tree of every stored minute slot that starts in [start, end) to the visitor,
     * in time order.
     */
    public void visitSlots(VM vm, TransactionDataType type, long start, long end, BiConsumer<Long, TransactionTree> visitor) {
        ScopedCursor cursor = (ScopedCursor)cursorProvider.getCursor(vm, TransactionTreeInterval.MINUTE, type, start, TimeRequirement.NEAREST_START_TIME);
        long last = Long.MIN_VALUE;
        while (cursor.getAvailability().isAvailable() && cursor.getStartTime() < end && cursor.getStartTime() > last) {
            last = cursor.getStartTime();
            if (last >= start) {
                visitor.accept(last, cursorProvider.loadCallTree(cursor, false, false).getTransactionTree());
            }
            cursor = (ScopedCursor)cursorProvider.advanceCursor(cursor);
        }
    }
}
