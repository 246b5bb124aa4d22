/*
 * Dispatches an intercepted method's entry, return and throw events to the actions and callbacks
 * of one trigger. The constructor sorts the trigger's actions once into entry actions, exit
 * actions and callbacks. dispatchEnter runs the entry actions and then the callbacks;
 * dispatchReturn or dispatchThrow runs the callbacks and then the exit actions. Nothing runs
 * unless both this dispatcher's flag and TriggerManager.enabled are set. When perThread is true, a
 * per-thread depth counter limits dispatch to the outermost call of a recursive chain, so each
 * enter must be matched by exactly one return or throw on the same thread.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.api.probe.model.AdviceHandler;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.NoopAction;
import com.torrenex.agent.base.trigger.action.TargetAction;
import com.torrenex.agent.base.trigger.action.ThreadDumpAction;
import com.torrenex.agent.base.trigger.action.ThreadStatusAction;
import com.torrenex.agent.base.util.DepthCounter;

import java.util.ArrayList;
import java.util.List;

public class ActionDispatcher {
	private Action[] beforeActions;
	private Action[] afterActions;
	private Callback[] callbacks;
	private boolean perThread;
	private boolean enabled;
	/**
	 * Nesting depth per thread; each thread gets its own fresh counter on its first get().
	 */
	private ThreadLocal<DepthCounter> recursionState = new ThreadLocal<DepthCounter>() {
		protected DepthCounter createCounter() {
			return new DepthCounter();
		}

		@Override
		protected DepthCounter initialValue() {
			return createCounter();
		}
	};

	/**
	 * Actions before a waitForFinish marker run on entry, later ones on exit. TargetActions only
	 * add callbacks. A ThreadStatusAction always runs on entry and adds a ThreadDumpAction on
	 * exit.
	 */
	public ActionDispatcher(List<Action> actions, boolean perThread) {
		this.perThread = perThread;
		List<Action> beforeList = new ArrayList<Action>();
		List<Action> afterList = new ArrayList<Action>();
		List<Callback> callbackList = new ArrayList<Callback>();
		// Stays true until the first waitForFinish marker. For example, [message, waitForFinish,
		// gc] gives entry [message] and exit [gc], and the marker itself is kept in neither array.
		boolean first = true;
		for (Action action : actions) {
			if (action instanceof TargetAction) {
				Callback callback = ((TargetAction) action).getCallback();
				if (callback != null) {
					callbackList.add(callback);
				}
			} else if (action instanceof NoopAction) {
				first = false;
			} else {
				// Runs on entry wherever it appears, and is paired with a ThreadDumpAction
				// appended to the exit actions.
				if (action instanceof ThreadStatusAction) {
					beforeList.add(action);
					afterList.add(new ThreadDumpAction());
				} else {
					if (first) {
						beforeList.add(action);
					} else {
						afterList.add(action);
					}
				}
			}
		}
		beforeActions = beforeList.toArray(new Action[beforeList.size()]);
		afterActions = afterList.toArray(new Action[afterList.size()]);
		callbacks = callbackList.toArray(new Callback[callbackList.size()]);
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void dispatchEnter(Class type, CallInfo callInfo,
			Object target, Object[] args) {
		try {
			// The depth is updated before the enabled check so the counter stays balanced even
			// while disabled; a nested call on the same thread returns here.
			if (!enterCall()) {
				return;
			}
			if (enabled && TriggerManager.enabled) {
				for (Action action : beforeActions) {
					action.execute();
				}
				for (Callback callback : callbacks) {
					callback.onEnter(type, callInfo, target, args);
				}
			}
		} catch (Throwable t) {
			// Any failure in an action or callback goes to ProbeControl instead of propagating
			// into the intercepted method.
			ProbeControl.handleThrowable(t);
		}
	}

	public void dispatchReturn(Class type, CallInfo callInfo, Object value) {
		try {
			if (!exitCall()) {
				return;
			}
			if (enabled && TriggerManager.enabled) {
				for (Callback callback : callbacks) {
					callback.onReturn(type, callInfo, value);
				}
				for (Action action : afterActions) {
					action.execute();
				}
			}
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}

	public void dispatchThrow(Class type, CallInfo callInfo, Throwable thrown) {
		try {
			if (!exitCall()) {
				return;
			}
			if (enabled && TriggerManager.enabled) {
				for (Callback callback : callbacks) {
					callback.onThrow(type, callInfo, thrown);
				}
				for (Action action : afterActions) {
					action.execute();
				}
			}
		} catch (Throwable t) {
			ProbeControl.handleThrowable(t);
		}
	}
	
	/**
	 * @return true iff the outermost unfinished execution
	 * within the current thread is exiting
	 */
	private boolean exitCall() {
		// Example: A calls itself once. The entries take depth to 1 and then 2; the exits take it
		// to 1 (skipped) and then 0 (dispatched), so only the outer call fires.
		if (perThread) {
			DepthCounter counter = recursionState.get();
			counter.depth--;
			return counter.depth == 0; 
		} else {
			return true;
		}
	}

	/**
	 * @return true iff this is the first unfinished execution
	 * within the current thread
	 */
	private boolean enterCall() {
		if (perThread) {
			DepthCounter counter = recursionState.get();
			counter.depth++;
			return counter.depth == 1; 
		} else {
			return true;
		}
	}

	public interface Callback {
		void onEnter(Class type, CallInfo callInfo, Object this0, Object[] arguments);
		void onReturn(Class type, CallInfo callInfo, Object value);
		void onThrow(Class type, CallInfo callInfo, Throwable thrown);
	}

	public InterceptionMethod[] getFilters() {
		return null;
	}
	
	public AdviceHandler getHandler() {
		return null;
	}
 }
