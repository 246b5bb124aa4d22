/*
 * Fires actions when a sampled value stays at or above a threshold long enough, and again when it
 * then stays below long enough. Actions before the first waitForFinish marker run on the upward
 * crossing and those after it on the downward one. checkThreshold is driven by
 * ThresholdRegistry.check, and each firing runs its actions on a new daemon thread.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.io.DataWriter;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.NoopAction;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;
import java.util.List;

public class ThresholdTrigger extends TriggerBase {

	// profile settings
	private int threshold;
	private long minimumTime;
	private long minimumBelowTime;
	private long inhibitDuplicateTime;
	
	// runtime
	private List<Action> beforeWait;
	private List<Action> afterWait;
	private long lastFired = -1;
	private long aboveSince = -1;
	private long belowSince = -1;
	private boolean triggered = false;

	public ThresholdTrigger(TriggerConfig config) throws IOException {
		super(config);
		threshold = config.getInt("threshold");
		minimumTime = TriggerManager.toMillis(
				config.getInt("minimumTime"),
				config.getString("minimumTimeUnit", "s"));
		inhibitDuplicateTime = TriggerManager.toMillis(
				config.getInt("inhibitDuplicateTime"),
				config.getString("inhibitDuplicateTimeUnit", "s"));
		if (config.getBoolean("useBelowTime", false)) {
			minimumBelowTime = TriggerManager.toMillis(
					config.getInt("minimumBelowTime"),
					config.getString("minimumBelowTimeUnit", "s"));
		} else {
			// Without a separate below time, the same dwell time applies in both directions.
			minimumBelowTime = minimumTime;
		}
		splitActions();
	}
	
	private void splitActions() {
		int waitIndex = findWaitIndex();
		if (waitIndex > -1) {
			// These are subList views of the action list. The marker at waitIndex is in neither
			// view, and without a marker afterWait stays null.
			beforeWait = getActions().subList(0, waitIndex);
			afterWait = getActions().subList(waitIndex + 1, getActions().size());
		} else {
			beforeWait = getActions();
		}
	}

	@Override
	protected void onEnabledChanged(boolean enabled) {
	}
	
	/**
	 * Check the threshold
	 */
	public void checkThreshold(int value, long now) {
		// Example with threshold 80, both dwell times 10 s and inhibit 60 s: 90 at t=0 starts the
		// window, and 90 at t=10 s runs beforeWait. Then 50 at t=12 s starts the below window, and
		// 50 at t=22 s runs afterWait and sets lastFired, so the next upward firing needs t ≥ 82
		// s.
		if (value >= threshold) {
			belowSince = -1;
			if (aboveSince == -1) {
				aboveSince = now;
			}
			if (!triggered && (now - aboveSince >= minimumTime)) {
				if (lastFired == -1 || (now - lastFired >= inhibitDuplicateTime)) {
					triggered = true;
					runActions(beforeWait);
				}
			}
		} else {
			if (triggered) {
				if (belowSince == -1) {
					belowSince = now;
				}
				if (now - belowSince >= minimumBelowTime) {
					runActions(afterWait);
					aboveSince = -1;
					triggered = false;
					lastFired = now;
				}
			} else {
				// A dip below the threshold while not triggered restarts the above window.
				aboveSince = -1;
			}
		}
	}

	private void runActions(final List<Action> actions) {
		if (isActive() && actions != null && actions.size() > 0) {
			// A separate daemon thread keeps slow actions from blocking the registry's
			// synchronized check.
			Thread thread = new Thread("_jprofiler_threshold_executor") {
				{
		            setDaemon(true);
		        }

				@Override
				public void run() {
					TriggerManager.runActionsNormally(actions);
				}
			};
			thread.start();
		}
	}
	
	private int findWaitIndex() {
		for (int i = 0; i < getActions().size(); i++) {
			if (getActions().get(i) instanceof NoopAction) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void readFrom(DataReader in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		super.readFrom(in);
		threshold = in.readInt();
		minimumTime = in.readLong();
		inhibitDuplicateTime = in.readLong();
		splitActions();
	}

	@Override
	public void writeTo(DataWriter out, int extension) throws IOException {
		super.writeTo(out, extension);
		out.writeInt(threshold);
		out.writeLong(minimumTime);
		out.writeLong(inhibitDuplicateTime);
	}
}
