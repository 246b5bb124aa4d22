/*
 * Tracks one connection trigger for one VM. It fires the trigger's actions when the connection
 * count stays below the trigger's count for the minimum time, with at least the inhibition
 * interval between firings. now is compared with getNanos results, so it must be in nanoseconds.
 */
package com.torrenex.alert.trigger;

import com.torrenex.data.config.triggers.ConnectionTrigger;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.vm.VmRegistry;

public class ConnectionTriggerState {

    private ConnectionTrigger trigger;
    private final VM vm;
    private boolean started;
    private long lastFireTime = Long.MIN_VALUE;
    private long windowStart = Long.MIN_VALUE;

    public ConnectionTriggerState(ConnectionTrigger trigger, VM vm) {
        this.trigger = trigger;
        this.vm = vm;
    }

    public ConnectionTrigger getTrigger() {
        return trigger;
    }

    /**
     * Before it starts, the trigger is armed either immediately or by the first count that reaches
     * the threshold. Any count at or above the threshold clears the window. With a one-minute
     * minimum, a drop at t=0 fires at t=60s if the count is still low. windowStart survives a
     * firing, so a low count fires again each inhibition interval.
     */
    public void evaluate(long time, long now, int connectionCount, VmRegistry vmRegistry) {
        if (!started) {
            if (trigger.getStartMode() == ConnectionTrigger.StartMode.IMMEDIATELY) {
                started = true;
            } else if (connectionCount >= trigger.getCount()) {
                started = true;
            }
        }
        if (!started || connectionCount >= trigger.getCount()) {
            windowStart = Long.MIN_VALUE;
            return;
        }
        if (windowStart == Long.MIN_VALUE) {
            windowStart = now;
        }
        if (now - windowStart < trigger.getMinimumTimeUnit().getNanos(trigger.getMinimumTime())) {
            return;
        }
        if (lastFireTime != Long.MIN_VALUE) {
            if (now - lastFireTime < trigger.getInhibitionInterval().getNanos(trigger.getInhibitionTime())) {
                return;
            }
        }
        lastFireTime = now;
        DataTriggerHandler.executeActions(vmRegistry, trigger.getTriggerActions(), null, vm, time);
    }

    public void setTrigger(ConnectionTrigger trigger) {
        this.trigger = trigger;
    }
}
