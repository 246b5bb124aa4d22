package com.torrenex.agent.base.instrument.hook;

/**
 * One payload or split of a hooked call: its text, start time and duration.
 */
public class HookContext {
    private final boolean event;
    private final boolean split;
    private final boolean ignored;
    String text;
    long startTime;
    long duration;
    boolean exception;

    HookContext(boolean event, boolean split, boolean ignored) {
        this.event = event;
        this.split = split;
        this.ignored = ignored;
    }

    public String getText() {
        return text;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isEvent() {
        return event;
    }

    public boolean isSplit() {
        return split;
    }

    public boolean isException() {
        return exception;
    }

    boolean isIgnored() {
        return ignored;
    }
}
