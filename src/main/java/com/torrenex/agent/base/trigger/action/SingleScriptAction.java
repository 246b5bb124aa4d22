/*
 * Runs one script with the ScriptContext each time the action executes, compiling it against the
 * system class loader on first use.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ScriptContext;
import com.torrenex.agent.base.runtime.ActionConfigs;
import com.torrenex.agent.base.runtime.AgentRuntime;
import com.torrenex.agent.base.script.ActionScript;
import com.torrenex.agent.base.trigger.TriggerLog;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * single script action
 */
public class SingleScriptAction extends Action {
	private String script;
	private ActionScript scriptAction;
	private boolean loadAttempted;

	public SingleScriptAction(TriggerConfig tcf) {
		loadAttempted = false;
		script = ActionConfigs.getText(tcf, "script");
	}

	public void execute() {
		// Loading is tried only once: loadAttempted is set even after a failure, so a script that
		// fails to compile leaves scriptAction null and later executes do nothing. An empty script
		// is never loaded.
		if (script.length() != 0 && !loadAttempted)
			loadScript();
		if (scriptAction != null)
			try {
				scriptAction.run(ScriptContext.getInstance());
			} catch (Throwable t) {
				TriggerLog.writer.println("Script " + script + " threw an exception.");
				t.printStackTrace(TriggerLog.writer);
			}
	}

	private void loadScript() {
		try {
			scriptAction = (ActionScript) AgentRuntime.loadScript(script, ClassLoader.getSystemClassLoader());
		} catch (Throwable t) {
			TriggerLog.writer.println("Could not load script " + script);
			t.printStackTrace(TriggerLog.writer);
		}
		loadAttempted = true;
	}
}
