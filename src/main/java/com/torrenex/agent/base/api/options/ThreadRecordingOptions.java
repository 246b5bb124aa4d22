package com.torrenex.agent.base.api.options;

/**
 * Which kinds of thread hand-offs are tracked. The Controller API names them by technology
 * (thread start, executors, AWT, SWT, RMI, web services, remote EJB), the agent by the kind of
 * hand-off they are tracked as.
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

    // the Controller API's names: thread start is tracked by the thread wait interceptor
    // (execute), RMI by the executor tracker (display), web services by the callable and runnable
    // trackers (timer), remote EJB by the remote context interceptor (event)
    public boolean isThreadStart() { return execute; }
    public void setThreadStart(boolean v) { execute = v; }
    public boolean isExecutors() { return invoke; }
    public void setExecutors(boolean v) { invoke = v; }
    public boolean isAwt() { return schedule; }
    public void setAwt(boolean v) { schedule = v; }
    public boolean isSwt() { return repeat; }
    public void setSwt(boolean v) { repeat = v; }
    public boolean isRmi() { return display; }
    public void setRmi(boolean v) { display = v; }
    public boolean isWebServices() { return timer; }
    public void setWebServices(boolean v) { timer = v; }
    public boolean isRemoteEjb() { return event; }
    public void setRemoteEjb(boolean v) { event = v; }
}
