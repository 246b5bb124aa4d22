/*
 * Builds trigger objects from a TriggerConfig tree, wires method-invocation triggers into one
 * shared static InterceptorChain, and runs or toggles their actions. loadTriggers must run first:
 * it configures TriggerLog, replaces the triggers list, and installs a freshly built interceptor
 * map in a single setChain call after every config is processed. Until then triggers is null,
 * which stop, fireStopTriggers and setTriggerEnabled treat as nothing to do. fireStopTriggers and
 * setTriggerEnabled are synchronized on the class and also return early while AgentRuntime.active
 * is false.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.interception.Interceptor;
import com.torrenex.agent.base.interception.InterceptorChain;
import com.torrenex.agent.base.runtime.ActionConfigs;
import com.torrenex.agent.base.runtime.AgentRuntime;
import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.runtime.MethodIds;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.Snapshotable;
import com.torrenex.agent.base.trigger.config.TriggerConfig;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * 
 * trigger issuer
 */
public class TriggerManager {

	public static final InterceptorChain instrumenter = new InterceptorChain();

	public static boolean enabled = true;

	/**
	 * Null until the first loadTriggers call; each load replaces the list rather than adding to
	 * it.
	 */
	private static List<TriggerBase> triggers;

	/**
	 * Clears the installed interceptors and the threshold registry, then stops each trigger; the
	 * list itself is kept, so a later fireStopTriggers still iterates it.
	 */
	public static void stop() {
		instrumenter.reset();
		ThresholdRegistry.clear();
		if (triggers != null) {
			for (TriggerBase cur : triggers) {
				cur.stop();
			}
		}
	}

	public static void loadTriggers(TriggerConfig actionConfig, boolean isLaunched) throws IOException {
		TriggerLog.configure(actionConfig);
		createTriggers(actionConfig.getChildren(), isLaunched);
	}

	private static void createTriggers(Vector triggerConfigs, boolean isLaunched) throws IOException {
		triggers = new ArrayList<TriggerBase>();
		HashObjectMap<Interceptor[]> interceptorChain = new HashObjectMap<Interceptor[]>();
		for (int i = 0; i < triggerConfigs.size(); i++) {
			TriggerConfig eventConfig = (TriggerConfig) triggerConfigs.get(i);
			String methodClass = eventConfig.getName();
			TriggerBase trigger = null;
			// The element name picks the trigger type; any name not listed here goes to
			// ThresholdRegistry.create, and only a null result from it counts as unknown.
			if (methodClass.equals("methodInvocation"))
				trigger = TriggerManager.createMethodTrigger(eventConfig, interceptorChain);
			else if (methodClass.equals("timer"))
				trigger = new TimerTrigger(eventConfig);
			else if (methodClass.equals("oom"))
				trigger = new HeapDumpOnOomAction(eventConfig);
			else if (methodClass.equals("jvmStart"))
				trigger = new ImmediateActionGroup(eventConfig, isLaunched);
			else if (methodClass.equals("jvmStop"))
				trigger = new ProfilingToggle(eventConfig);
			else
				trigger = ThresholdRegistry.create(eventConfig);
			// An unknown trigger is reported on stderr and skipped, so the rest of the
			// configuration still loads.
			if (trigger == null)
				System.err.println("JProfiler> unknown trigger event " + methodClass);
			else
				triggers.add(trigger);
		}
		// The map is installed only after the loop, so the interceptors from every
		// methodInvocation config take effect together.
		instrumenter.setChain(interceptorChain);
	}

	/**
	 * Builds one InterceptorActionGroup per config. Every method listed under its methods child
	 * gets its own MethodTrigger, but all of them share the group's dispatcher, so any of those
	 * methods fires the same actions.
	 */
	private static TriggerBase createMethodTrigger(TriggerConfig eventConfig, IntKeyedRegistry<Interceptor[]> interceptorChains)
			throws IOException {
		InterceptorActionGroup actionGroup = new InterceptorActionGroup(eventConfig);
		Vector methods = ActionConfigs.getChild(eventConfig, "methods").getChildren();
		for (int i = 0; i < methods.size(); i++) {
			TriggerConfig methodConfig = (TriggerConfig) methods.get(i);
			CallInfo callInfo = new CallInfo(methodConfig);
			int methodId = MethodIds.resolve(callInfo);
			// A method id of 0 leaves that method without an interceptor, and it is skipped
			// without a message.
			if (methodId != 0) {
				InterceptorChain.addInterceptor(interceptorChains, methodId, new MethodTrigger(callInfo, actionGroup.getDispatcher()));
			}
		}
		return actionGroup;
	}

	public static synchronized void fireStopTriggers() {
		if (!AgentRuntime.active || triggers == null)
			return;
		Iterator actions = triggers.iterator();
		do {
			if (!actions.hasNext())
				break;
			TriggerBase trigger = (TriggerBase) actions.next();
			// Only ProfilingToggle triggers that report active are run, with fromProbe true so
			// Snapshotable actions take their snapshot path.
			if ((trigger instanceof ProfilingToggle) && trigger.isActive())
				TriggerManager.runActions(trigger.getActions(), true);
		} while (true);
	}

	public static synchronized void setTriggerEnabled(boolean enabled, String groupId) {
		if (!AgentRuntime.active || triggers == null)
			return;
		// Every trigger whose group id matches is switched, not just the first; a group id that
		// matches none throws IllegalArgumentException.
		boolean found = false;
		for (TriggerBase trigger : triggers) {
			if (trigger.getGroupId().equals(groupId)) {
				trigger.setEnabled(enabled);
				found = true;
			}
		}

		if (!found)
			throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
	}

	/**
	 * Any unit other than h or m is taken as seconds. The cast to long comes before the multiply,
	 * so 1000 hours gives 3,600,000,000 ms instead of overflowing int.
	 */
	public static long toMillis(int value, String timeUnit) {
		if (timeUnit.equals("h"))
			return (long) value * 60L * 60L * 1000L;
		if (timeUnit.equals("m"))
			return (long) value * 60L * 1000L;
		else
			return (long) value * 1000L;
	}

	private static void runActions(List<Action> actions, boolean fromProbe) {
		// The catch is inside the loop, so an action that throws does not skip the actions after it
		// in the list.
		for (int i = 0; i < actions.size(); i++) {
			try {
				Action action = actions.get(i);
				// With fromProbe true, a Snapshotable action runs snapshot() instead of execute();
				// every other action runs execute() either way.
				if (fromProbe && (action instanceof Snapshotable))
					((Snapshotable) action).snapshot();
				else
					action.execute();
			} catch (Throwable t) {
				// a failing action is reported and the remaining actions still run
				AgentLog.log("trigger action failed: " + t);
			}
		}
	}

	/**
	 * Runs a list outside the stop path, so Snapshotable actions run execute().
	 */
	public static void runActionsNormally(List<Action> actions) {
		runActions(actions, false);
	}
}
