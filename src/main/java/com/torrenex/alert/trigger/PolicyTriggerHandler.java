/*
 * Uses the plain DataTriggerHandler accounting for a PolicyTrigger and returns the stored trigger
 * cast to PolicyTrigger. setTrigger must therefore only receive PolicyTrigger instances for
 * getTrigger and toString to work.
 */
package com.torrenex.alert.trigger;

import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.PolicyTrigger;
import com.torrenex.data.vmdata.VM;

public class PolicyTriggerHandler extends DataTriggerHandler {

    public PolicyTriggerHandler(PolicyTrigger trigger, VM vm) {
        super(trigger, vm);
    }

    public PolicyTrigger getPolicyTrigger() {
        return (PolicyTrigger) super.getTrigger();
    }

    @Override
    public String toString() {
        return "handler for " + getPolicyTrigger();
    }

    @Override
    public DataTrigger getTrigger() {
        return getPolicyTrigger();
    }

}
