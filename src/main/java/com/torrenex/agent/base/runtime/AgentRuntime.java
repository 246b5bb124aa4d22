package com.torrenex.agent.base.runtime;

import com.torrenex.agent.base.instrumentation.ScriptLoader;
import com.torrenex.agent.base.util.CompiledScript;

/**
 * Runtime switches of the agent and script loading for trigger actions.
 */
public class AgentRuntime {
    public static volatile boolean active = true;

    public static CompiledScript loadScript(String script, ClassLoader loader) throws Exception {
        return ScriptLoader.loadAction(script, loader);
    }
}
