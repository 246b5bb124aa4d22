/*
 * A ProbeCallback that hands out the agent's recorder as its options, logs each failure through
 * AgentLog instead of rethrowing it, and is always active.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.Agent;
import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.concurrent.ProbeCallback;

public class ErrorHandlerAdapter implements ProbeCallback {
    @Override
    public ProfilerServices getOptions() {
        return Agent.getInstance().getRecorder();
    }

    @Override
    public void handleFailure(Throwable throwable) throws Throwable {
        AgentLog.logError(throwable);
    }

    @Override
    public boolean isActive() {
        return true;
    }
}
