package com.torrenex.agent.base.control.event;

/**
 * An event held back on a call context until its recorder writes it.
 */
public class ProbeEvent {
    private final int id;
    private final Object value;

    public ProbeEvent(int id, Object value) {
        this.id = id;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public Object getValue() {
        return value;
    }
}
