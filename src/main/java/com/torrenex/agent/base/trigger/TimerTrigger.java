/*
 * Runs the trigger's actions on a daemon thread started by the constructor: first after
 * offsetTime, then every intervalTime, either count times or without limit. Example: offset 5 s,
 * interval 10 s and count 3 run the actions at about 5, 15 and 25 s.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;

/**
 * Represents a timer with an initial delay and repeat count.
 */
public class TimerTrigger extends TriggerBase {

	private long offsetTime;
	private long intervalTime;
	private int count;
	private boolean unlimited;
	private final TimerThread timerThread = new TimerThread();

	public TimerTrigger(TriggerConfig config) throws IOException {
		super(config);
		offsetTime = TriggerManager.toMillis(
				config.getInt("offsetTime"),
				config.getString("offsetTimeUnit", "s"));
		intervalTime = TriggerManager.toMillis(
				config.getInt("intervalTime"),
				config.getString("intervalTimeUnit", "s"));
		// The timer is unlimited only when the config's "type" string is exactly "unlimited".
		unlimited = "unlimited".equals(config.getString("type"));
		count = config.getInt("count");
		timerThread.start();
	}

	private class TimerThread extends Thread {
		private volatile boolean stopped;

		public TimerThread() {
			super("_jprofiler_trigger_timer");
	        setDaemon(true);
		}

		@Override
		public void run() {
			for (int i = 0; !stopped && (unlimited || i < count); i++) {
				try {
					// An interrupt is printed and the loop goes on. stop only sets the flag, so
					// the thread ends after its current sleep.
					Thread.sleep((i == 0) ? offsetTime : intervalTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (stopped) {
					return;
				}
				if (isActive()) {
					TriggerManager.runActionsNormally(getActions());
				}
			}
		}
	}
	
	@Override
	protected void onEnabledChanged(boolean enabled) {
	}

	/**
	 * Stops the timer thread.
	 */
	@Override
	public void stop() {
		timerThread.stopped = true;
	}
}
