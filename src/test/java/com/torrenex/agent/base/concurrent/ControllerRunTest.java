package com.torrenex.agent.base.concurrent;

import com.torrenex.agent.AgentStartTest;
import com.torrenex.agent.base.ProfilerAgent;
import com.torrenex.agent.base.api.controller.Controller;
import com.torrenex.agent.base.api.probe.injected.ThreadState;
import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A program run with the agent calls the Controller API: the calls reach the agent's controller
 * (CPU recording is switched on and off in the native part).
 */
public class ControllerRunTest {
    public static class App {
        public static void main(String[] args) {
            Controller.startCPURecording(true);
            boolean started = ProfilerAgent.a();
            ThreadState.WAITING.enter();
            ThreadState.WAITING.exit();
            Controller.stopCPURecording();
            System.out.println("recording " + started + " " + ProfilerAgent.a());
        }
    }

    @Test
    void controllerCallsReachTheAgent() throws Exception {
        assertEquals("recording true false", AgentStartTest.run("", App.class.getName()).trim());
    }

    @Test
    void threadStatesGiveTheAgentsStateValues() {
        assertArrayEquals(new int[] {1, 2, 3, 5},
                Arrays.stream(ThreadState.values()).mapToInt(ControllerInterceptor::toFlagBits).toArray());
    }
}
