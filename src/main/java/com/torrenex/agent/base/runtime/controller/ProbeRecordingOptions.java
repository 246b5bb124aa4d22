/*
 * Plain holder of the two flags that ControllerApi passes on when it starts probe recording with
 * options; both stay false until set.
 */
package com.torrenex.agent.base.runtime.controller;

/**
 * Options of probe recording started through the Controller API.
 */
public class ProbeRecordingOptions {
    private boolean events;
    private boolean connectionLeaks;

    public boolean isEvents() {
        return events;
    }

    public void setEvents(boolean events) {
        this.events = events;
    }

    public boolean isConnectionLeaks() {
        return connectionLeaks;
    }

    public void setConnectionLeaks(boolean connectionLeaks) {
        this.connectionLeaks = connectionLeaks;
    }
}
