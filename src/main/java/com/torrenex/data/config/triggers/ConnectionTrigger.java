/*
 * Adds the start mode and the minimum time, given as an amount and a unit, to the count and
 * inhibition settings kept by Trigger.
 */
package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;

/**
 * Fires when fewer than count agents of a group are connected for the minimum time. With start
 * mode IMMEDIATELY the trigger watches from the start, with WHEN_REACHED only once the count has
 * been reached.
 */
public class ConnectionTrigger extends Trigger {
	public static final String PROPERTY_START_MODE = "startMode";
	public static final String PROPERTY_MINIMUM_TIME = "minimumTime";
	public static final String PROPERTY_MINIMUM_TIME_UNIT = "minimumTimeUnit";

	public enum StartMode {
		IMMEDIATELY,
		WHEN_REACHED
	}

	/**
	 * Defaults: the trigger waits until the count has been reached, with a minimum time of one
	 * minute.
	 */
	private StartMode startMode = StartMode.WHEN_REACHED;
	private int minimumTime = 1;
	private Interval minimumTimeUnit = Interval.MINUTE;

	/**
	 * The no-argument constructor creates the trigger with the defaults above, and the setters
	 * then fill in the rest.
	 */
	@BeanConstructor
	public ConnectionTrigger() {
	}

	/**
	 * count, inhibitionInterval and inhibitionTime go to Trigger; the parameter order differs from
	 * the superclass constructor, so check the order when calling it.
	 */
	public ConnectionTrigger(int count, StartMode startMode, int minimumTime, Interval minimumTimeUnit, Interval inhibitionInterval, int inhibitionTime) {
		super(count, inhibitionInterval, inhibitionTime);
		this.startMode = startMode;
		this.minimumTime = minimumTime;
		this.minimumTimeUnit = minimumTimeUnit;
	}

	@BeanAccessor
	public StartMode getStartMode() {
		return startMode;
	}

	@BeanAccessor
	public void setStartMode(StartMode startMode) {
		StartMode old = this.startMode;
		this.startMode = startMode;
		firePropertyChange(PROPERTY_START_MODE, old, startMode);
	}

	@BeanAccessor
	public int getMinimumTime() {
		return minimumTime;
	}

	@BeanAccessor
	public void setMinimumTime(int minimumTime) {
		int old = this.minimumTime;
		this.minimumTime = minimumTime;
		firePropertyChange(PROPERTY_MINIMUM_TIME, old, minimumTime);
	}

	@BeanAccessor
	public Interval getMinimumTimeUnit() {
		return minimumTimeUnit;
	}

	@BeanAccessor
	public void setMinimumTimeUnit(Interval minimumTimeUnit) {
		Interval old = this.minimumTimeUnit;
		this.minimumTimeUnit = minimumTimeUnit;
		firePropertyChange(PROPERTY_MINIMUM_TIME_UNIT, old, minimumTimeUnit);
	}

	/**
	 * Two triggers count the same way only if Trigger's own check passes and all three fields
	 * added here are equal. The cast relies on that check having ruled out other trigger classes;
	 * a different class reaching it would throw ClassCastException.
	 */
	@Override
	public boolean isIdenticalCounterType(Trigger trigger) {
		if (!super.isIdenticalCounterType(trigger)) {
			return false;
		}
		ConnectionTrigger that = (ConnectionTrigger)trigger;
		// The enum fields are compared with ==, since each enum constant exists only once; a
		// minimum time of 5 MINUTE and one of 300 SECOND therefore count as different.
		return startMode == that.startMode && minimumTime == that.minimumTime && minimumTimeUnit == that.minimumTimeUnit;
	}
}
