package com.torrenex.agent.base.api.options;

/**
 * Which kinds of thread hand-offs are tracked.
 */
public class ThreadRecordingOptions {
    private boolean execute;
    private boolean invoke;
    private boolean schedule;
    private boolean repeat;
    private boolean display;
    private boolean event;
    private boolean timer;

    public boolean isExecuteEnabled() { return execute; }
    public ThreadRecordingOptions setExecuteEnabled(boolean v) { execute = v; return this; }
    public boolean isInvokeEnabled() { return invoke; }
    public ThreadRecordingOptions setInvokeEnabled(boolean v) { invoke = v; return this; }
    public boolean isScheduleEnabled() { return schedule; }
    public ThreadRecordingOptions setScheduleEnabled(boolean v) { schedule = v; return this; }
    public boolean isRepeatEnabled() { return repeat; }
    public ThreadRecordingOptions setRepeatEnabled(boolean v) { repeat = v; return this; }
    public boolean isDisplayEnabled() { return display; }
    public ThreadRecordingOptions setDisplayEnabled(boolean v) { display = v; return this; }
    public boolean isEventEnabled() { return event; }
    public ThreadRecordingOptions setEventEnabled(boolean v) { event = v; return this; }
    public boolean isTimerEnabled() { return timer; }
    public ThreadRecordingOptions setTimerEnabled(boolean v) { timer = v; return this; }
}
