/*
 * Counts weighted events for a data trigger and runs the trigger's actions when the weight
 * gathered within the trigger's interval reaches its count. onValue adds weight and, for
 * Interval.NONE, fires directly. onEvent folds the pending weight into a ring of buckets, sums the
 * ring, and then either fires or advances the ring. Both methods are synchronized and share the
 * inhibition state, so after a firing no weight is gathered and nothing fires until the inhibition
 * interval has passed. ConnectionTriggerState also calls executeActions statically to dispatch
 * log, inbox, email, dump and JPS actions.
 */
package com.torrenex.alert.trigger;

import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.config.triggers.actions.DashboardAlertAction;
import com.torrenex.data.config.triggers.actions.EmailAction;
import com.torrenex.data.config.triggers.actions.HeapDumpAction;
import com.torrenex.data.config.triggers.actions.InboxAction;
import com.torrenex.data.config.triggers.actions.LogAction;
import com.torrenex.data.config.triggers.actions.RecordJpsAction;
import com.torrenex.data.config.triggers.actions.ThreadDumpAction;
import com.torrenex.data.config.triggers.actions.TriggerAction;
import com.torrenex.data.dashboard.Alert;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class DataTriggerHandler {

    protected DataTrigger trigger;

    /**
     * VM that receives logs, alerts and inbox items when the trigger fires.
     */
    protected VM vm;

    /**
     * Set by each accepted onValue call and passed to fire as the triggering VM.
     */
    protected VM groupVm;

    // Inhibition interval in nanos.
    private final long inhibitionNanos;

    /**
     * Time of the previous onEvent call, used to detect gaps longer than ten minutes.
     */
    private long lastEventTime = Long.MIN_VALUE;

    // Time of the last fired instance.
    private long lastFireTime = Long.MIN_VALUE;

    // Number of processed events since the last reset.
    private long eventCount;

    // Ring of accumulated weights, one entry per bucket.
    private long[] buckets;

    // Number of events after which the next bucket is started.
    private int bucketSize;

    // Index of the bucket currently being filled.
    private int currentBucket;

    // Weight accumulated since the last event.
    private long pendingWeight;

    /**
     * MINUTE keeps one bucket, HOUR keeps 60 buckets of one event each, and DAY keeps 48 buckets
     * of 30 events each. The window therefore spans the last 1, 60 or 1440 events. Any other
     * interval, such as NONE, leaves buckets null, and onEvent returns before touching them for
     * NONE. inhibitionNanos is fixed here, so setTrigger changes neither it nor the bucket layout.
     */
    public DataTriggerHandler(DataTrigger trigger, VM vm) {
        this.trigger = trigger;
        this.vm = vm;
        if (trigger.getInterval() == Trigger.Interval.MINUTE) {
            buckets = new long[1];
            bucketSize = 1;
        } else if (trigger.getInterval() == Trigger.Interval.HOUR) {
            buckets = new long[60];
            bucketSize = 1;
        } else if (trigger.getInterval() == Trigger.Interval.DAY) {
            buckets = new long[48];
            bucketSize = 30;
        }
        inhibitionNanos = trigger.getInhibitionInterval().getNanos(trigger.getInhibitionTime());
    }

    public DataTrigger getTrigger() {
        return trigger;
    }

    /**
     * Replaces the trigger used for count, interval and actions while keeping the accumulated
     * state.
     */
    public void setTrigger(DataTrigger trigger) {
        this.trigger = trigger;
    }

    /**
     * Example with HOUR and a count of 3: weight 1 then onEvent puts 1 in bucket 0, the sum is 1,
     * and the ring moves to bucket 1. Weight 2 then onEvent puts 2 in bucket 1, the sum reaches 3,
     * so the trigger fires and the ring is cleared. lastEventTime is updated even while inhibited.
     */
    public synchronized void onEvent(long time, long now, VmRegistry vmRegistry) {
        if (trigger.getInterval() == Trigger.Interval.NONE) {
            return;
        }

        // Is this event inhibited?
        if (lastFireTime == Long.MIN_VALUE || now - lastFireTime >= inhibitionNanos) {
            // Discard accumulation counters after an inactive period of more than ten minutes.
            if (lastEventTime != Long.MIN_VALUE && now - lastEventTime > Trigger.Interval.MINUTE.getNanos(10)) {
                // After a gap the ring is cleared, but pendingWeight is kept and counted at the
                // next event.
                resetBuckets();
            } else {
                buckets[currentBucket] += pendingWeight;
                pendingWeight = 0;

                // Sum up all buckets
                long sum = 0;
                for (long bucket : buckets) {
                    sum += bucket;
                }

                // Fire triggers
                if (sum >= trigger.getCount()) {
                    lastFireTime = now;
                    resetBuckets();
                    fire(time, vmRegistry);
                } else {
                    eventCount++;
                    // The bucket advances only after bucketSize non-firing events. The new bucket
                    // is zeroed because it still holds the oldest weight in the ring.
                    if (eventCount % bucketSize == 0) {
                        currentBucket++;
                        if (currentBucket >= buckets.length) {
                            currentBucket = 0;
                        }
                        buckets[currentBucket] = 0;
                    }
                }
            }
        }
        lastEventTime = now;
    }

    protected void fire(long eventTime, VmRegistry vmRegistry) {
        executeActions(vmRegistry, trigger.getTriggerActions(), groupVm, vm, eventTime);
    }

    private void resetBuckets() {
        // pendingWeight is not touched here.
        buckets = new long[buckets.length];
        currentBucket = 0;
        eventCount = 0;
    }

    /**
     * While inhibited, the value is dropped entirely. Otherwise it is added to pendingWeight,
     * which onEvent later moves into the ring. For NONE the weight is checked at once: with a
     * count of 5, the call that brings the running total from 4 to 5 or more fires, and the total
     * restarts at zero.
     */
    public synchronized void onValue(long time, long now, long value, VM groupVm, VmRegistry vmRegistry) {
        // Is this event inhibited?
        if (lastFireTime != Long.MIN_VALUE && now - lastFireTime < inhibitionNanos) {
            return;
        }
        pendingWeight += value;
        this.groupVm = groupVm;
        if (trigger.getInterval() == Trigger.Interval.NONE) {
            if (pendingWeight >= trigger.getCount()) {
                lastFireTime = now;
                pendingWeight = 0;
                fire(time, vmRegistry);
            }
        }
    }

    /**
     * Runs each action in order. Log actions log an event, and DashboardAlertAction also records
     * an Alert. Inbox and email actions use a description built by describe. Heap dump, thread
     * dump and JPS actions need triggeringVm to be a single VM and are skipped otherwise; their
     * results are collected and registered together at the end.
     */
    public static void executeActions(VmRegistry vmRegistry,
            Collection<TriggerAction> actions,
            VM triggeringVm,
            VM vmToAlert,
            long time) {
        List artifacts = null;
        for (TriggerAction action : actions) {
            if (action instanceof LogAction) {
                LogAction logAction = (LogAction) action;
                vmRegistry.logEvent(vmToAlert,
                        triggeringVm,
                        logAction.getCategory(),
                        logAction.getText());
                if (logAction instanceof DashboardAlertAction) {
                    vmRegistry.addAlert(new Alert(vmToAlert, time, logAction.getCategory(), logAction.getText(), triggeringVm));
                }
                continue;
            }
            if (action instanceof InboxAction) {
                vmRegistry.createInboxItem(vmToAlert.getQualifiedIdentifier(),
                        describe("Trigger", triggeringVm, vmToAlert),
                        ((InboxAction) action).getText(),
                        null,
                        vmToAlert);
                continue;
            }
            if (action instanceof EmailAction) {
                EmailAction emailAction = (EmailAction) action;
                vmRegistry.sendEmail(emailAction.getEmail(),
                        describe(emailAction.getCategory(), triggeringVm, vmToAlert),
                        emailAction.getText());
                continue;
            }
            // The remaining actions only apply to single VMs
            if (triggeringVm == null || triggeringVm.isGroupNode()) {
                continue;
            }
            // The list is created once any action reaches this point, so registerArtifacts can be
            // called with an empty list when such an action matches none of the three types.
            if (artifacts == null) {
                artifacts = new ArrayList<>();
            }
            if (action instanceof HeapDumpAction) {
                HeapDumpAction heapDumpAction = (HeapDumpAction) action;
                artifacts.add(vmRegistry.createHeapDump(triggeringVm,
                        null,
                        heapDumpAction.isCreateInboxItem(),
                        heapDumpAction.getArtifactName()));
                continue;
            }
            if (action instanceof ThreadDumpAction) {
                ThreadDumpAction threadDumpAction = (ThreadDumpAction) action;
                artifacts.add(vmRegistry.createThreadDump(triggeringVm,
                        null,
                        threadDumpAction.isCreateInboxItem(),
                        threadDumpAction.getArtifactName()));
                continue;
            }
            if (action instanceof RecordJpsAction) {
                artifacts.add(vmRegistry.recordJps(triggeringVm,
                        null,
                        (RecordJpsAction) action));
            }
        }
        if (artifacts != null) {
            vmRegistry.registerArtifacts(triggeringVm, artifacts);
        }
    }

    /**
     * Builds text such as "Trigger on A (last event on B)" from the VMs' verbose names, or only
     * the label when vmToAlert is null.
     */
    private static String describe(String label, VM triggeringVm, VM vmToAlert) {
        StringBuilder builder = new StringBuilder(label);
        if (vmToAlert != null) {
            builder.append(" on ").append(vmToAlert.getVerbose());
            if (triggeringVm != null) {
                builder.append(" (last event on ").append(triggeringVm.getVerbose()).append(")");
            }
        }
        return builder.toString();
    }
}
