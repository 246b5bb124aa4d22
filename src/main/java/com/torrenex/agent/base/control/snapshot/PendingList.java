/*
 * Groups events under one fixed id in the order they were added. getEvents hands out the live list
 * itself, so anything a caller adds or removes there changes this object.
 */
package com.torrenex.agent.base.control.snapshot;

import com.torrenex.agent.base.control.event.ProbeEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Events of one recorder pending on a call context.
 */
public class PendingList {
    private final int id;
    private final List<ProbeEvent> events = new ArrayList<>();

    public PendingList(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public void add(ProbeEvent event) {
        events.add(event);
    }

    public List<ProbeEvent> getEvents() {
        return events;
    }
}
