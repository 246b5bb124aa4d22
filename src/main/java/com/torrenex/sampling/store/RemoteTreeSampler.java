/*
 * Joins the sampled call trees of remote VMs into the trees of the samples that called them.
 * recordSample fixes each entry's start time and VM name, then walks its context tree, looking up
 * every call site in storedTrees by a reference built from the base-36 id and the call site. Trees
 * that are found are attached at once; the others are queued in pendingSamples and counted in an
 * UnfinishedState. When a remote sample finishes, its queued callers get its tree and their counts
 * drop, and a caller finishes once its count reaches zero. A background thread runs evictExpired
 * every ten seconds to force out callers that have waited more than twenty seconds, and all shared
 * maps are used under the instance lock.
 */
package com.torrenex.sampling.store;

import com.welneria.framework.lifecycle.PostConstructAware;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.message.SampleResultBatch;
import com.torrenex.agent.message.SampleResultEntry;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.sampling.SamplingTreeNode;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.util.collection.primitive.Samples;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stitches the sampled trees of remote VMs back into the trees of the
 * transactions that called them.
 */
@Singleton
public class RemoteTreeSampler implements PostConstructAware {

    // Remote trees that have arrived, keyed by their reference
    private Map<String, StoredTree> storedTrees = new HashMap<>();

    /**
     * Callers waiting for a remote tree, keyed by the same reference as storedTrees; one list can
     * hold several call sites from several entries.
     */
    private Map<String, List<PendingSample>> pendingSamples = new HashMap<>();

    /**
     * Entries that still wait for remote trees, with how many are missing; an entry leaves this
     * map only through finishSample.
     */
    private Map<SampleResultEntry, UnfinishedState> unfinished = new HashMap<>();

    /**
     * Used only as a factory for the synthetic remote-VM node that attachRemoteTree creates.
     */
    private SamplingTreeNode nodeFactory = new SamplingTreeNode();

    @Inject
    VmRegistry sampleStore;
    
    @Inject
    SampleStore transactionStore;

    /**
     * Stays null when integrationTest is set, which stop() checks before it interrupts anything.
     */
    private SamplingThread samplerThread;
    
    @Inject
    @Named("integrationTest")
    boolean integrationTest;
    
    @Override
    public void postConstruct() {
    	// In integration tests no eviction thread is started, so waiting samples finish only when
    	// their remote trees arrive.
    	if (integrationTest) {
    		return;
    	}
        samplerThread = new SamplingThread();
        samplerThread.start();
    }

    // Doesn't filter based on which vm we're on
    private synchronized void evictExpired() {
        // Ages use System.nanoTime, the same clock as every storeTime, and are cut to whole
        // seconds, so an entry stored 20.9 s ago has age 20 and is kept until a later pass.
        long time = System.nanoTime();
        // Stale entries are collected first because finishSample removes from unfinished, which
        // would break iteration over that map.
        Map<SampleResultEntry, UnfinishedState> staleUnfinished = new HashMap<>();
        for (Map.Entry<SampleResultEntry, UnfinishedState> e : unfinished.entrySet()) {
            long age = (time - e.getValue().storeTime) / 1000L / 1000L / 1000L;
            if (age > 20L) {
                staleUnfinished.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<SampleResultEntry, UnfinishedState> e : staleUnfinished.entrySet()) {
            // Finishing one stale sample can finish others in a cascade, so each one is checked
            // again before it is finished.
            if (unfinished.containsKey(e.getKey())) {
                finishSample(e.getValue().vm, e.getValue().otherVm, e.getKey(), time);
            }
        }
        // Drop the pending references of finished samples; stored remote trees are kept for ten minutes.
        for (Iterator<List<PendingSample>> it = pendingSamples.values().iterator(); it.hasNext();) {
            List<PendingSample> pending = it.next();
            pending.removeIf(p -> staleUnfinished.containsKey(p.sample));
            if (pending.size() == 0) {
                it.remove();
            }
        }
        storedTrees.values().removeIf(v -> (time - v.storeTime) / 1000L / 1000L / 1000L > 600L);
    }

    /**
     * refId identifies the batch whose remote calls are resolved here; an entry is finished at
     * once when none of its call sites is missing, and otherwise it waits in unfinished.
     */
    public synchronized void recordSample(SampleResultBatch batch, final VM vm, final VM otherVm, long refId) {
        final long now = System.currentTimeMillis();
        // remote trees are referenced by the id in base 36 together with the call site
        final String encodedId = Long.toString(refId, 36);
        for (final SampleResultEntry entry : batch.getEntries()) {
            // Moves the start from the batch clock to wall-clock milliseconds: the nanosecond
            // offset before the batch timestamp is divided by 10^6. With a timestamp of
            // 5,000,000,000 and a start of 3,000,000,000, the start becomes now minus 2000 ms.
            entry.setStartTime(now - ((batch.getTimestamp() - entry.getStartTime()) / 1000L / 1000L));
            if (vm.getType() == VmType.POOLED) {
                entry.setVmName(StatementFactory.getPooledVmName(vm));
            } else {
                entry.setVmName(vm.getDisplayHierarchyPath());
            }
            final List<RemoteTreeRef> trees = new ArrayList<>();
            // A one-element array lets the anonymous visitor count the references that are not
            // stored yet.
            final int[] missing = new int[1];
            entry.getContextTree().visit(new TreeNode.TreeVisitor<SamplingTreeNode>() {
            	
                @Override
                public boolean preVisit(SamplingTreeNode node) throws Exception {
                    Samples callSites = node.getCallSites();
                    for (int i = 0; i < callSites.size(); i++) {
                        long callSite = callSites.get(i);
                        String reference = SamplingTreeNode.encodeNameWithId(encodedId, callSite);
                        StoredTree tree = storedTrees.get(reference);
                        if (tree != null) {
                            trees.add(new RemoteTreeRef(entry, node, tree.sample));
                        } else {
                            missing[0]++;
                            // A missing tree registers the caller under its reference; the same
                            // entry and node are added once for each call site that is missing.
                            pendingSamples.computeIfAbsent(reference, k -> new ArrayList<>(3))
                                .add(new PendingSample(entry, node));
                        }
                    }
                    return true;
                }

                @Override
                public void postVisit(SamplingTreeNode node) throws Exception {
                }
            });
            // Trees are attached after the walk, so the walk does not visit the nodes added below
            // each call site.
            for (RemoteTreeRef t : trees) {
                attachRemoteTree(t.sample, t.tree, t.remoteSample);
            }
            if (missing[0] == 0) {
                finishSample(vm, otherVm, entry, System.nanoTime());
            } else {
                unfinished.put(entry, new UnfinishedState(missing[0], System.nanoTime(), vm, otherVm));
            }
        }
    }

    /**
     * time is the nanosecond stamp kept with a stored remote tree. A SAMPLE_REMOTE entry is not
     * stored as a sample: it is handed to its waiting callers and kept in storedTrees under its
     * transaction name, which serves as its reference. All other entries go to the sample store.
     */
    private void finishSample(VM vm, VM otherVm, SampleResultEntry entry, long time) {
        // Removing the entry first means later lookups of it in unfinished return null, so its
        // counter is not decremented again.
        unfinished.remove(entry);
        if (entry.getIndex() == TransactionType.SAMPLE_REMOTE.getId()) {
            List<PendingSample> pending = pendingSamples.remove(entry.getTransactionName());
            if (pending != null) {
                for (PendingSample ps : pending) {
                    attachRemoteTree(ps.sample, ps.tree, entry);
                    // Null when the caller was already finished, for example by eviction. A caller
                    // with several missing trees finishes only on the last one: a count of 2 drops
                    // to 1 here and the caller keeps waiting.
                    UnfinishedState state = unfinished.get(ps.sample);
                    if (state != null) {
                        state.missingRemoteTrees--;
                        if (state.missingRemoteTrees == 0) {
                            // If the caller is itself a remote sample, finishing it can serve
                            // further callers in turn.
                            finishSample(state.vm, state.otherVm, ps.sample, time);
                        }
                    }
                }
            }
            // Stored after the waiters are served, so later batches that reference it attach it
            // directly in recordSample.
            storedTrees.put(entry.getTransactionName(), new StoredTree(entry, time));
        } else {
            transactionStore.storeSample(vm, otherVm, entry);
        }
    }

    private void attachRemoteTree(SampleResultEntry entry, SamplingTreeNode tree, SampleResultEntry remote) {
        // Every tree from one remote VM goes under a single ".remote_vm" child named after that
        // VM, so repeated calls to the same VM build up in one subtree.
        SamplingTreeNode virtualVmNode = tree.getOrCreateChild(nodeFactory.withCallSite(".remote_vm", remote.getVmName(), 0));
        // A new node takes the remote children directly, while an existing one is merged node by
        // node so that the times add up.
        if (virtualVmNode.getChildCount() == 0) {
            virtualVmNode.mergeChildren(remote.getContextTree());
        } else {
            remote.getContextTree().visit(new TreeMerger(virtualVmNode, remote.getContextTree()));
        }

        // The remote sample's payload keys are copied to the caller as transient entries tagged
        // with the remote VM name.
        for (PayloadEntry pe : remote.getPayloadKeys((String) null)) {
            entry.addTransientEntry(pe, remote.getVmName());
        }
    }

    /**
     * A remote sample kept for attaching, with the nanosecond time it was stored, which the
     * ten-minute expiry uses.
     */
    private static class StoredTree {

        SampleResultEntry sample;
        long storeTime;

        private StoredTree(SampleResultEntry sample, long storeTime) {
            this.sample = sample;
            this.storeTime = storeTime;
        }
    }

    /**
     * Wait state of one entry: the count of unresolved call sites and the VMs needed to store the
     * entry once it finishes.
     */
    private static class UnfinishedState {

        int missingRemoteTrees;
        final long storeTime;
        final VM vm;
        final VM otherVm;

        private UnfinishedState(int missingRemoteTrees, long storeTime, VM vm, VM otherVm) {
            super();
            this.missingRemoteTrees = missingRemoteTrees;
            this.storeTime = storeTime;
            this.vm = vm;
            this.otherVm = otherVm;
        }

        @Override
        public String toString() {
            return "UnfinishedState{" + "missingRemoteTrees=" + missingRemoteTrees + ", storeTime=" + storeTime + '}';
        }
    }

    private static class RemoteTreeRef {

        SampleResultEntry sample;
        SamplingTreeNode tree;
        SampleResultEntry remoteSample;

        public RemoteTreeRef(SampleResultEntry sample, SamplingTreeNode tree, SampleResultEntry remoteSample) {
            this.sample = sample;
            this.tree = tree;
            this.remoteSample = remoteSample;
        }
    }

    private static class PendingSample {

        SampleResultEntry sample;
        SamplingTreeNode tree;

        public PendingSample(SampleResultEntry sample, SamplingTreeNode tree) {
            this.sample = sample;
            this.tree = tree;
        }
    }

    /**
     * Walks the remote tree in step with a cursor into the target tree. preVisit moves the cursor
     * to the matching child, creating it if absent, and adds the node's total time; postVisit
     * moves the cursor back to the parent. The root is not descended into, so its time is added to
     * the node the cursor starts on.
     */
    private static class TreeMerger implements TreeNode.TreeVisitor<SamplingTreeNode> {

        private SamplingTreeNode current;
        private SamplingTreeNode root;

        private TreeMerger(SamplingTreeNode current, SamplingTreeNode root) {
            this.current = current;
            this.root = root;
        }

        @Override
        public boolean preVisit(SamplingTreeNode node) throws Exception {
            if (node != root) {
                current = current.getOrCreateChild(node);
            }
            current.addTime(node.getTotalTime());
            return true;
        }

        @Override
        public void postVisit(SamplingTreeNode node) {
            if (node != root) {
                current = (SamplingTreeNode) current.getParent();
            }
        }
    }

    /**
     * Runs evictExpired every ten seconds until it is interrupted; any other error is logged and
     * the loop goes on.
     */
    private class SamplingThread extends Thread {

        public SamplingThread() {
            super("sampling_handler");
        }

        @Override
        public void run() {
            while (true) {
                try {
                    Thread.sleep(10000);
                    evictExpired();
                } catch (InterruptedException ex) {
                    return;
                } catch (Throwable e) {
                    VmRegistry.INTERNAL_LOGGER.error("error", e);
                }
            }
        }
    }

    /**
     * Interrupts the eviction thread and waits up to ten seconds for it; does nothing when the
     * thread was never started.
     */
    public void stop() {
        if (samplerThread == null) {
            return;
        }
        VmRegistry.INTERNAL_LOGGER.info("closing sampler");
        samplerThread.interrupt();
        try {
            samplerThread.join(10000);
        } catch (InterruptedException ex) {
            VmRegistry.INTERNAL_LOGGER.error("waiting for sampler thread", ex);
        }
        VmRegistry.INTERNAL_LOGGER.info("sampler closed");
    }

}
