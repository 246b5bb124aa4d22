package com.torrenex.agent.probe;

import com.torrenex.agent.sampling.SampleTree;
import com.torrenex.agent.transaction.TransactionContext;

/**
 * The sampling state of one running transaction: its sampled tree (once sampling started), the
 * time from which it is sampled, and whether it can still be marked overdue.
 */
public class ProbeFlags {
    /**
     * The node the flags hang at: its info is the transaction context of the thread.
     */
    public static class Node {
        private final Object info;

        Node(Object info) {
            this.info = info;
        }

        public Object getInfo() {
            return info;
        }
    }

    private final Node node;
    private final TransactionContext.Transaction transaction;
    private final long started;
    private final long threshold;
    private volatile SampleTree sampleTree;
    private volatile boolean overdueCheck;
    private volatile boolean overdue;

    ProbeFlags(TransactionContext context, TransactionContext.Transaction transaction, long started, long threshold, boolean canBeOverdue) {
        this.node = new Node(context);
        this.transaction = transaction;
        this.started = started;
        this.threshold = threshold;
        this.overdueCheck = canBeOverdue;
    }

    public SampleTree getSampleTree() {
        return sampleTree;
    }

    void setSampleTree(SampleTree sampleTree) {
        this.sampleTree = sampleTree;
    }

    public Node getNode() {
        return node;
    }

    public TransactionContext.Transaction getTransaction() {
        return transaction;
    }

    /**
     * The nanoTime the transaction started.
     */
    public long getStarted() {
        return started;
    }

    /**
     * The duration in ns after which the transaction is sampled; 0 samples from the start.
     */
    public long getThreshold() {
        return threshold;
    }

    public boolean canBeOverdue() {
        return overdueCheck;
    }

    public boolean isOverdue() {
        return overdue;
    }

    void markOverdue() {
        overdue = true;
        overdueCheck = false;
    }
}
