/*
 * Holds the policy trigger handlers whose trigger matches one transaction name. filterByName
 * rebuilds the list from a policy collection, and evaluate passes each handler the count for its
 * own trigger, skipping handlers whose count is zero or less.
 */
package com.torrenex.recording.transactions;

import com.torrenex.data.vmdata.VM;
import com.torrenex.alert.trigger.PolicyTriggerHandler;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Holds the policy trigger handlers that match a transaction name.
 */
class TriggerGroup {
    /**
     * Stays null until a matching policy is found; evaluate treats null as having no handlers.
     */
    private List<PolicyTriggerHandler> groups;

    TriggerGroup(Collection<PolicyTriggerHandler> policies, String name) {
        filterByName(policies, name);
    }

    public void evaluate(long time, long offset, PolicyCounts counts, VM vm, VmRegistry vmRegistry) {
        if (this.groups == null) {
            return;
        }
        for (int i = 0; i < this.groups.size(); i++) {
            PolicyTriggerHandler handler = this.groups.get(i);
            long count = counts.countFor(handler.getTrigger());
            if (count > 0) {
                handler.onValue(time, offset, count, vm, vmRegistry);
            }
        }
    }

    public void filterByName(Collection<PolicyTriggerHandler> policies, String name) {
        // An existing list is emptied and reused; if nothing matches, it stays empty rather than
        // going back to null.
        if (this.groups != null) {
            this.groups.clear();
        }
        for (PolicyTriggerHandler policy : policies) {
            if (policy.getPolicyTrigger().matches(name)) {
                if (this.groups == null) {
                    this.groups = new ArrayList<>(2);
                }
                this.groups.add(policy);
            }
        }
    }

}
