/*
 * Holds the active threshold, policy and connection trigger handlers and feeds them transaction
 * trees, value samples and connection counts. setTriggers rebuilds all three collections from a
 * trigger list, keeping existing handler objects whose trigger still matches, and re-filters the
 * cached trigger groups for each name. recordTree counts transactions per name and event type and
 * passes the counts to that name's group. recordTree and recordEvent also forward to the
 * delegate's registry after releasing this registry's lock. All fields are guarded by the
 * registry's monitor, and recordEvent copies the matching handlers so it can evaluate them outside
 * the lock.
 */
package com.torrenex.recording.transactions;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.TransactionNode;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.data.config.triggers.ConnectionTrigger;
import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.HistoryStore;
import com.torrenex.alert.trigger.ConnectionTriggerState;
import com.torrenex.alert.trigger.DataTriggerHandler;
import com.torrenex.alert.trigger.PolicyTriggerHandler;
import com.torrenex.alert.trigger.ThresholdTriggerHandler;
import com.torrenex.core.threshold.ValueSample;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.concurrent.GuardedBy;

/**
 * Keeps track of all active triggers.
 */
public class TriggerRegistry {
    private final HistoryStore context;
    /**
     * Trigger groups by transaction name
     */
    @GuardedBy("this")
    private Map<String, TriggerGroup> groupsByName = new HashMap<>();
    /**
     * Policies by policy identifier
     */
    @GuardedBy("this")
    private Map<Long, PolicyTriggerHandler> policies = new HashMap<>();
    /**
     * Connection triggers
     */
    @GuardedBy("this")
    private List<ConnectionTriggerState> connections = new ArrayList<>();
    /**
     * Thresholds for values
     */
    @GuardedBy("this")
    private final ListMultimap<ThresholdIdentifier, ThresholdTriggerHandler> thresholds = ArrayListMultimap.create();

    public TriggerRegistry(HistoryStore context) {
        super();
        this.context = context;
    }

    public void recordTree(TransactionNode tree, TransactionNode sessionTree, VmRegistry vm, long time, long offset, VM current) {
        synchronized (this) {
            // Only policy handlers use these counts, so counting is skipped when there are none.
            if (!policies.isEmpty()) {
                TransactionCounter counter = new TransactionCounter();
                tree.visit(counter);
                // The same counter visits the session tree with every node counted as OVERDUE:
                // name "a" with count 3 in the tree and 2 in the session tree gives 3 under its
                // own event type and 2 under OVERDUE.
                if (sessionTree != null) {
                    sessionTree.visit(counter.setOverdue(true));
                }
                for (Map.Entry<String, PolicyCounts> entry : counter.getCounts().entrySet()) {
                    // Groups are cached per name and created the first time a name is seen.
                    getOrCreateGroup(entry.getKey()).evaluate(time, offset, entry.getValue(), current, vm);
                }
            }
        }
        if (context.getDelegate() != null) {
            context.getDelegate().getTriggers().recordTree(tree, sessionTree, vm, time, offset, current);
        }
    }

    private TriggerGroup getOrCreateGroup(String name) {
        // A new group is filtered against the current policies; later trigger changes refilter it
        // in setTriggers.
        return this.groupsByName.computeIfAbsent(name, n -> new TriggerGroup(this.policies.values(), n));
    }

    public void recordEvent(long time, long offset, ValueSample event, VM vm, VmRegistry vmRegistry) {
        List<ThresholdTriggerHandler> checks = null;
        synchronized (this) {
            if (thresholds.containsKey(event.getIdentifier())) {
                // The handler list is copied so evaluation runs without the lock and is not
                // affected by a concurrent setTriggers.
                checks = new ArrayList<>(thresholds.get(event.getIdentifier()));
            }
        }
        if (checks != null) {
            for (ThresholdTriggerHandler check : checks) {
                check.evaluateThreshold(time, offset, event, vm, vmRegistry);
            }
        }
        if (context.getDelegate() != null) {
            context.getDelegate().getTriggers().recordEvent(time, offset, event, vm, vmRegistry);
        }
    }

    /**
     * Unlike recordTree and recordEvent, connection counts are not forwarded to the delegate.
     */
    public synchronized void recordCounts(long time, long offset, int count, VmRegistry vmRegistry) {
        for (ConnectionTriggerState c : this.connections) {
            c.evaluate(time, offset, count, vmRegistry);
        }
    }

    public synchronized void setTriggers(List<Trigger> triggers) {
        /*
         * Find the rights objects for the triggers, either creating a new one, or using the old
         * one.
         */
        ArrayListMultimap<ThresholdIdentifier, ThresholdTriggerHandler> thresholds = ArrayListMultimap.create();
        Map<Long, PolicyTriggerHandler> policies = new HashMap<>();
        List<ConnectionTriggerState> connections = new ArrayList<>();
        for (Trigger next : triggers) {
            if (next.isEnabled()) {
                // Disabled triggers are skipped, so their handlers are dropped. Handlers receive
                // the clone, not the trigger from the list.
                Trigger newTrigger = next.clone();
                if (newTrigger instanceof ThresholdTrigger) {
                    ThresholdTrigger newCheck = (ThresholdTrigger) newTrigger;
                    ThresholdTriggerHandler oldListener = null;
                    // An old threshold handler is kept only if it sits under the same threshold
                    // identifier, has a non-null id equal to the new one and an identical counter
                    // type; otherwise a new handler is created.
                    for (ThresholdTriggerHandler equal : this.thresholds.get(newCheck.getThresholdIdentifier())) {
                        DataTrigger old = equal.getTrigger();
                        if (old.getId() != null && old.getId().equals(newCheck.getId()) && old.isIdenticalCounterType(newCheck)) {
                            oldListener = equal;
                            oldListener.setTrigger(newCheck);
                            break;
                        }
                    }
                    if (oldListener == null) {
                        oldListener = new ThresholdTriggerHandler(newCheck, context);
                    }
                    thresholds.put(newCheck.getThresholdIdentifier(), oldListener);
                } else if (newTrigger instanceof PolicyTrigger) {
                    PolicyTrigger newPolicy = (PolicyTrigger) newTrigger;
                    PolicyTriggerHandler old = this.policies.get(newPolicy.getId());
                    // A policy handler with the same id is kept only if its trigger reports the
                    // new one as replaceable; otherwise a new handler replaces it.
                    if (old == null || !old.getPolicyTrigger().isReplaceable(newPolicy)) {
                        old = new PolicyTriggerHandler(newPolicy, context.getAgent());
                    } else {
                        old.setTrigger(newPolicy);
                    }
                    policies.put(newPolicy.getId(), old);
                } else if (newTrigger instanceof ConnectionTrigger) {
                    ConnectionTrigger newCheck = (ConnectionTrigger) newTrigger;
                    ConnectionTriggerState oldListener = null;
                    for (ConnectionTriggerState equal : this.connections) {
                        ConnectionTrigger old = equal.getTrigger();
                        // Connection handlers are matched the same way as threshold handlers, but
                        // by searching the whole list.
                        if (old.getId() != null && old.getId().equals(newCheck.getId()) && old.isIdenticalCounterType(newCheck)) {
                            oldListener = equal;
                            oldListener.setTrigger(newCheck);
                            break;
                        }
                    }
                    if (oldListener == null) {
                        oldListener = new ConnectionTriggerState(newCheck, context.getAgent());
                    }
                    connections.add(oldListener);
                }
            }
        }
        // The new collections are built first and then copied into the fields, so old handlers
        // that were not matched are dropped.
        this.thresholds.clear();
        this.thresholds.putAll(thresholds);
        this.policies.clear();
        this.policies.putAll(policies);
        // Cached groups are refiltered so they point to the new policy handler objects, and names
        // that no longer match lose their handlers.
        for (Map.Entry<String, TriggerGroup> entry : groupsByName.entrySet()) {
            entry.getValue().filterByName(this.policies.values(), entry.getKey());
        }
        this.connections.clear();
        this.connections.addAll(connections);
    }

    /**
     * Only threshold and policy handlers get onEvent here; connection handlers do not.
     */
    public synchronized void flushTriggers(long time, long offset, VmRegistry vm) {
        for (DataTriggerHandler handler : thresholds.values()) {
            handler.onEvent(time, offset, vm);
        }
        for (DataTriggerHandler handler : policies.values()) {
            handler.onEvent(time, offset, vm);
        }
    }

    /**
     * Sums node counts per transaction name and event type over every node the visitor reaches.
     */
    private class TransactionCounter implements TreeNode.Visitor {
        private boolean overdue;
        private Map<String, PolicyCounts> counts = new HashMap<>();

        @Override
        public boolean preVisit(TreeNode node) throws Exception {
            return countTransaction((TransactionNode) node);
        }

        @Override
        public void postVisit(TreeNode node) throws Exception {
            finishTransaction((TransactionNode) node);
        }

        public boolean countTransaction(TransactionNode node) throws Exception {
            // Nodes without a name and nodes of remote transaction types are not counted. It
            // returns true whether or not a node was counted.
            if (node.getName() != null && !TransactionType.isRemote(node.getTransactionType())) {
                counterFor(node.getName()).add(
                        overdue ? PolicyEventType.OVERDUE : PolicyEventType.getByTransactionTreeType(node.getPolicyType()),
                        node.getCount());
            }
            return true;
        }

        public void finishTransaction(TransactionNode node) throws Exception {
            // Ignore
        }

        private PolicyCounts counterFor(String name) {
            return counts.computeIfAbsent(name, k -> new PolicyCounts());
        }

        /**
         * Returns this so it can be chained with the visit call.
         */
        public TransactionCounter setOverdue(boolean overdue) {
            this.overdue = overdue;
            return this;
        }

        public Map<String, PolicyCounts> getCounts() {
            return counts;
        }
    }

}
