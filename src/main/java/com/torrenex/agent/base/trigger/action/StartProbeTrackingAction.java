/*
 * A trigger action that starts method tracking under the inherited name, passing the descriptions,
 * object type and value type taken from the inherited hints.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * Starts tracking of the described probe values; ObjectAction stops it.
 */
public class StartProbeTrackingAction extends ObjectValueAction {

    public StartProbeTrackingAction(TriggerConfig actionConfig) {
        super(actionConfig);
    }

    public void execute() {
        ProfilerController.startMethodTracking(name, hints.getDescriptions(), hints.getObjectType(), hints.getValueType());
    }
}
