package com.torrenex.agent.recording;

import com.torrenex.agent.Agent;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * The agent object for tests that run in the test VM: its recorders without the start (no
 * transformer, no server connection).
 */
public class TestAgent {
    public static synchronized Agent get() {
        if (Agent.getInstance() == null) {
            try {
                Constructor<Agent> c = Agent.class.getDeclaredConstructor(Instrumentation.class, Map.class);
                c.setAccessible(true);
                Agent agent = c.newInstance(null, new HashMap<String, String>());
                Field f = Agent.class.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, agent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return Agent.getInstance();
    }
}
