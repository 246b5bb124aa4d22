package com.torrenex.agent.probe;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.sampling.SampleTree;
import com.torrenex.agent.sampling.SamplerThread;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.agent.transaction.TransactionContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The sampling state of a thread: the sampled transactions it runs. The sampler dumps the stack of
 * the thread while it has one, and its scan starts sampling a transaction once it ran longer than
 * its policy's threshold.
 */
public class ProbeContext {
    private static final Set<ProbeContext> active = ConcurrentHashMap.newKeySet();
    private static final ThreadLocal<ProbeContext> CURRENT = new ThreadLocal<ProbeContext>() {
        @Override
        protected ProbeContext initialValue() {
            return new ProbeContext(Thread.currentThread());
        }
    };

    private final Thread thread;
    private final List<ProbeFlags> flags = new ArrayList<ProbeFlags>();

    private ProbeContext(Thread thread) {
        this.thread = thread;
    }

    public static ProbeContext current() {
        return CURRENT.get();
    }

    /**
     * Adds the states of the threads that run sampled transactions.
     */
    public static void collect(List<ProbeContext> list) {
        list.addAll(active);
    }

    public Thread getThread() {
        return thread;
    }

    /**
     * Starts the sampling of a transaction on this thread. With a threshold of 0 its stacks are
     * sampled from now on; otherwise the sampler's scan starts it when the transaction runs longer.
     */
    public ProbeFlags start(TransactionContext context, TransactionContext.Transaction transaction, long threshold, boolean canBeOverdue) {
        long now = System.nanoTime();
        ProbeFlags f = new ProbeFlags(context, transaction, now, threshold, canBeOverdue);
        synchronized (flags) {
            flags.add(f);
        }
        active.add(this);
        if (threshold == 0) {
            f.setSampleTree(new SampleTree(now, transaction.origin, null));
            SamplerThread.getInstance().registerThread(this);
        }
        return f;
    }

    /**
     * Ends the sampling of a transaction: its tree goes to the server if it is to be sent.
     */
    public void finish(ProbeFlags f, PolicyEventType eventType, boolean send) {
        boolean outstanding;
        synchronized (flags) {
            flags.remove(f);
            outstanding = !flags.isEmpty();
        }
        if (!outstanding) {
            active.remove(this);
        }
        if (!send) {
            f.setSampleTree(null);
        }
        SamplerThread.getInstance().finishSample(this, eventType == null ? PolicyEventType.NORMAL : eventType, f, System.nanoTime(), outstanding);
    }

    /**
     * Starts the trees of the transactions that have run longer than their threshold; the time
     * until now goes to a policy detection node. Returns whether one was started.
     */
    public boolean checkSampling(long now, boolean overdueCheck, SamplingTreeNode pathStart) {
        boolean started = false;
        synchronized (flags) {
            for (ProbeFlags f : flags) {
                if (f.getSampleTree() == null && f.getThreshold() >= 0 && now - f.getStarted() >= f.getThreshold()) {
                    f.setSampleTree(new SampleTree(f.getStarted(), now, null, pathStart));
                    started = true;
                }
            }
        }
        return started;
    }

    public void collectFlags(List<ProbeFlags> list) {
        synchronized (flags) {
            list.addAll(flags);
        }
    }

    public void markOverdue(long now, ProbeFlags f) {
        f.markOverdue();
    }

    @Override
    public String toString() {
        return "sampling " + thread.getName();
    }
}
