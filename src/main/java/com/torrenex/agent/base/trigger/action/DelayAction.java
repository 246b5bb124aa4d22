/*
 * Waits a configured time, then runs its subsequent actions. time and timeUnit pass through
 * TriggerManager.toMillis, so time 5 with unit m gives 300000 ms, and a missing unit means
 * seconds.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.TriggerManager;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * time delay action
 */
public class DelayAction extends Action implements Snapshotable {
	private long delayMillis;
	private List<Action> subsequentActions;

	public DelayAction(TriggerConfig actionConfig) {
		subsequentActions = new ArrayList<Action>();
		delayMillis = TriggerManager.toMillis(actionConfig.getInt("time"),
				actionConfig.getString("timeUnit", "s"));
	}

	public void addSubsequentAction(Action subsequentAction) {
		subsequentActions.add(subsequentAction);
	}

	/**
	 * Returns at once: a daemon thread does the waiting and then runs the subsequent actions with
	 * execute, so a pending delay does not keep the JVM alive.
	 */
	public void execute() {
		(new Thread("_jprofiler_trigger_sleep") {
			{
				setDaemon(true);
			}

			public void run() {
				DelayAction.this.sleep();
				TriggerManager.runActionsNormally(subsequentActions);
			}
		}).start();
	}

	private void sleep() {
		try {
			Thread.sleep(delayMillis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Here the wait blocks the calling thread and the subsequent actions never run; if there are
	 * any, an error message is printed.
	 */
	public void snapshot() {
		sleep();
		if (!subsequentActions.isEmpty()) {
			System.err
					.println("JProfiler> ERROR: Sleep trigger action contains subsequent actions, but was executed immediately.");
		}
	}
}
