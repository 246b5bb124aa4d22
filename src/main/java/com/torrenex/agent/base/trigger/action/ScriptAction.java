/*
 * Runs user scripts on the enter, return and exception events of intercepted methods, through the
 * callback that TargetAction holds. Each of the three scripts is compiled lazily and separately
 * for each class loader that owns an intercepted class. The results are cached behind a
 * WeakReference, so an entry that has been collected is compiled again on its next use. Every
 * event handler catches any Throwable and prints it to TriggerLog.writer, so script errors never
 * propagate out of the handler.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.ScriptContext;
import com.torrenex.agent.base.runtime.ActionConfigs;
import com.torrenex.agent.base.runtime.AgentRuntime;
import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.callback.ArgsHandler;
import com.torrenex.agent.base.callback.ExceptionHandler;
import com.torrenex.agent.base.callback.ValueHandler;
import com.torrenex.agent.base.trigger.ActionDispatcher;
import com.torrenex.agent.base.trigger.TriggerLog;
import com.torrenex.agent.base.trigger.config.TriggerConfig;
import com.torrenex.agent.base.util.CompiledScript;
import com.torrenex.agent.base.util.collections.CacheMap;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

/**
 * 
 * script action
 */
public class ScriptAction extends TargetAction {

	public ScriptAction(TriggerConfig tcf) {
		super(new ScriptHook(ActionConfigs.getText(tcf, "enterScript"), ActionConfigs.getText(tcf,
				"exitScript"), ActionConfigs.getText(tcf, "exceptionScript")));
	}

	private static class ScriptHook implements ActionDispatcher.Callback {

		public void onEnter(Class owner, CallInfo methodInfo, Object thiz, Object args[]) {
			try {
				// An exception from loading or running the script is caught below, so the
				// intercepted call sees none of it.
				LoadedScripts scripts = loadScripts(owner);
				if (scripts.argsHandler != null)
					scripts.argsHandler.handle(ScriptContext.getInstance(), thiz, args);
			} catch (Throwable t) {
				t.printStackTrace(TriggerLog.writer);
			}
		}

		public void onReturn(Class owner, CallInfo methodInfo, Object returnValue) {
			try {
				LoadedScripts scripts = loadScripts(owner);
				if (scripts.valueHandler != null)
					scripts.valueHandler.onValue(ScriptContext.getInstance(), returnValue);
			} catch (Throwable t) {
				t.printStackTrace(TriggerLog.writer);
			}
		}

		public void onThrow(Class owner, CallInfo triggerSpec, Throwable throwable) {
			try {
				LoadedScripts scripts = loadScripts(owner);
				if (scripts.exceptionHandler != null)
					scripts.exceptionHandler.onException(ScriptContext.getInstance(), throwable);
			} catch (Throwable t) {
				t.printStackTrace(TriggerLog.writer);
			}
		}

		// scripts are compiled once per class loader of the intercepted class
		private LoadedScripts loadScripts(Class owner) {
			// A null owner, or a class whose getClassLoader returns null, is mapped to the system
			// class loader.
			ClassLoader loader = null;
			LoadedScripts scripts = null;
			WeakReference scriptsRef = null;
			if (owner != null)
				loader = owner.getClassLoader();
			if (loader == null)
				loader = ClassLoader.getSystemClassLoader();
			scriptsRef = (WeakReference) scriptsByLoader.get(loader);
			// A missing entry and a cleared reference both lead to compiling all three scripts
			// again and storing a new reference.
			if (scriptsRef != null)
				scripts = (LoadedScripts) scriptsRef.get();
			if (scripts == null) {
				scripts = new LoadedScripts((ArgsHandler) loadScript(enterScript, loader), (ValueHandler) loadScript(
						exitScript, loader), (ExceptionHandler) loadScript(exceptionScript, loader));
				scriptsByLoader.put(loader, new WeakReference(scripts));
			}
			return scripts;
		}

		private CompiledScript loadScript(String script, ClassLoader loader) {
			CompiledScript scriptObj = null;
			// An empty or absent script yields null, so the matching event is skipped by its null
			// check.
			if (script == null || script.length() == 0)
				return null;
			try {
				scriptObj = AgentRuntime.loadScript(script, loader);
			} catch (Throwable t) {
				TriggerLog.writer.println("Could not load script " + script);
				t.printStackTrace(TriggerLog.writer);
			}
			return scriptObj;
		}

		private String enterScript;
		private String exitScript;
		private String exceptionScript;
		private Map scriptsByLoader;

		public ScriptHook(String enterScript, String exitScript, String exceptionScript) {
            this.scriptsByLoader = Collections.synchronizedMap(new CacheMap());
			this.enterScript = enterScript;
			this.exitScript = exitScript;
			this.exceptionScript = exceptionScript;
		}

		/**
		 * Holds the three compiled handlers for one class loader; any of them may be null.
		 */
		private static class LoadedScripts {

			ArgsHandler argsHandler;
			ValueHandler valueHandler;
			ExceptionHandler exceptionHandler;

			private LoadedScripts(ArgsHandler argsHandler, ValueHandler valueHandler, ExceptionHandler exceptionHandler) {
				this.argsHandler = argsHandler;
				this.valueHandler = valueHandler;
				this.exceptionHandler = exceptionHandler;
			}
		}
	}
}
