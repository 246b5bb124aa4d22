package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ProfilerController;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * Starts recording of the named probe, with or without single events; NameAction stops it.
 */
public class StartProbeRecordingAction extends NamedAction {
    private final boolean events;
    private final boolean special;

    public StartProbeRecordingAction(TriggerConfig actionConfig) {
        super(actionConfig);
        events = actionConfig.getBoolean("events", false);
        special = actionConfig.getBoolean("special", false);
    }

    public void execute() {
        ProfilerController.startTracking(name, events, special);
    }
}
