/*
 * Drives DataTriggerHandler with threshold samples, each counted as a weight of one through
 * onValue. The latest sample is kept so that fire can, for a group node, ask the history store for
 * every VM's value of the sample's telemetry. It then names the VM with the most extreme value as
 * the triggering VM; otherwise the group VM passed in is used.
 */
package com.torrenex.alert.trigger;

import com.torrenex.data.config.triggers.ThresholdTrigger;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.vm.VmRegistry;
import com.torrenex.history.HistoryStore;
import com.torrenex.history.VmHistory;
import com.torrenex.core.threshold.ValueSample;

public class ThresholdTriggerHandler extends DataTriggerHandler {

    private final HistoryStore vmSource;
    private ValueSample extremum;

    private final ExtremeVmTracker finder = new ExtremeVmTracker();

    public ThresholdTriggerHandler(ThresholdTrigger trigger, HistoryStore vmSource) {
        super(trigger, vmSource.getVm());
        this.vmSource = vmSource;
    }

    /**
     * The sample is stored before onValue so that a firing caused by this call uses it.
     */
    public synchronized void evaluateThreshold(long time, long now, ValueSample valueSample, VM groupVm, VmRegistry vmRegistry) {
        extremum = valueSample;
        onValue(time, now, 1, groupVm, vmRegistry);
    }

    @Override
    protected void fire(long eventTime, VmRegistry vmRegistry) {
        VM triggerVm = groupVm;
        // For group nodes, report the VM with the most extreme value
        if (groupVm != null && groupVm.isGroupNode() && extremum != null) {
            vmSource.collectValues(extremum.getTelemetry().getTelemetryIdentifier(), finder.reset());
            triggerVm = finder.worstVm;
        }
        executeActions(vmRegistry, trigger.getTriggerActions(), triggerVm, vm, eventTime);
    }

    private class ExtremeVmTracker implements VmHistory.ValueConsumer {

        private VM worstVm;
        private long worstValue;

        /**
         * Starts from the opposite extreme: Long.MIN_VALUE for an upper threshold so any value is
         * larger, and Long.MAX_VALUE for a lower one.
         */
        ExtremeVmTracker reset() {
            worstVm = null;
            if (extremum.isUpperThreshold()) {
                finder.worstValue = Long.MIN_VALUE;
            } else {
                finder.worstValue = Long.MAX_VALUE;
            }
            return this;
        }

        @Override
        public void onVmValue(VM vm, long value) {
            // The first VM reported is kept as the result when no later value beats the start
            // value; Long.MIN_VALUE values are skipped.
            if (worstVm == null) {
                worstVm = vm;
            }
            if (value == Long.MIN_VALUE) {
                return;
            }
            if (extremum.isUpperThreshold()) {
                if (value > worstValue) {
                    worstValue = value;
                    worstVm = vm;
                }
            } else {
                if (value < worstValue) {
                    worstValue = value;
                    worstVm = vm;
                }
            }
        }
    }
}
