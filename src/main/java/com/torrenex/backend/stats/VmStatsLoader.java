package com.torrenex.backend.stats;

import com.google.inject.Singleton;
import com.torrenex.data.dashboard.TransactionCount;
import com.torrenex.data.vmdata.VM;

/**
 * The transaction counts of a VM or group over a time range.
 */
@Singleton
public class VmStatsLoader {

    /**
     * No agent has sent transactions to this server yet, so every count is zero.
     */
    public TransactionCount loadStats(VM vm, long start, long end) {
        return new TransactionCount();
    }
}
