package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.config.triggers.actions.TriggerAction;

import java.util.ArrayList;
import java.util.List;

/**
 * A trigger fires its actions when its condition has been met count times. After firing it stays
 * silent for the inhibition time (inhibitionTime units of inhibitionInterval).
 */
public abstract class Trigger extends AbstractXmlBean implements Cloneable {
	public static final String PROPERTY_ENABLED = "enabled";
	public static final String PROPERTY_COUNT = "count";
	public static final String PROPERTY_INHIBITION_INTERVAL = "inhibitionInterval";
	public static final String PROPERTY_INHIBITION_TIME = "inhibitionTime";
	public static final String PROPERTY_TRIGGER_ACTIONS = "triggerActions";

	/**
	 * The time units of trigger settings.
	 */
	public enum Interval {
		NONE(0L),
		MINUTE(60L * 1000 * 1000 * 1000),
		HOUR(60L * 60 * 1000 * 1000 * 1000),
		DAY(24L * 60 * 60 * 1000 * 1000 * 1000);

		private final long nanos;

		Interval(long nanos) {
			this.nanos = nanos;
		}

		/**
		 * @return the length of count units in nanoseconds, 0 for NONE
		 */
		public long getNanos(long count) {
			return nanos * count;
		}
	}

	private Long id;
	private boolean enabled = true;
	private int count = 1;
	private Interval inhibitionInterval = Interval.MINUTE;
	private int inhibitionTime = 0;
	private List<TriggerAction> triggerActions = new ArrayList<TriggerAction>();

	@BeanConstructor
	protected Trigger() {
	}

	protected Trigger(int count, Interval inhibitionInterval, int inhibitionTime) {
		this.count = count;
		this.inhibitionInterval = inhibitionInterval;
		this.inhibitionTime = inhibitionTime;
	}

	/**
	 * @return the id, null until the trigger settings have given it one
	 */
	public Long getId() {
		return id;
	}

	@BeanAccessor
	public void setId(long id) {
		this.id = id;
	}

	@BeanAccessor
	public boolean isEnabled() {
		return enabled;
	}

	@BeanAccessor
	public void setEnabled(boolean enabled) {
		boolean old = this.enabled;
		this.enabled = enabled;
		firePropertyChange(PROPERTY_ENABLED, old, enabled);
	}

	@BeanAccessor
	public int getCount() {
		return count;
	}

	@BeanAccessor
	public void setCount(int count) {
		int old = this.count;
		this.count = count;
		firePropertyChange(PROPERTY_COUNT, old, count);
	}

	@BeanAccessor
	public Interval getInhibitionInterval() {
		return inhibitionInterval;
	}

	@BeanAccessor
	public void setInhibitionInterval(Interval inhibitionInterval) {
		Interval old = this.inhibitionInterval;
		this.inhibitionInterval = inhibitionInterval;
		firePropertyChange(PROPERTY_INHIBITION_INTERVAL, old, inhibitionInterval);
	}

	@BeanAccessor
	public int getInhibitionTime() {
		return inhibitionTime;
	}

	@BeanAccessor
	public void setInhibitionTime(int inhibitionTime) {
		int old = this.inhibitionTime;
		this.inhibitionTime = inhibitionTime;
		firePropertyChange(PROPERTY_INHIBITION_TIME, old, inhibitionTime);
	}

	@BeanAccessor
	public List<TriggerAction> getTriggerActions() {
		return triggerActions;
	}

	@BeanAccessor
	public void setTriggerActions(List<TriggerAction> triggerActions) {
		List<TriggerAction> old = this.triggerActions;
		this.triggerActions = triggerActions;
		firePropertyChange(PROPERTY_TRIGGER_ACTIONS, old, triggerActions);
	}

	/**
	 * @return whether the other trigger counts its events the same way, so that a running count
	 * can be kept when this trigger replaces it
	 */
	public boolean isIdenticalCounterType(Trigger trigger) {
		return trigger != null && getClass() == trigger.getClass() && count == trigger.count
				&& inhibitionInterval == trigger.inhibitionInterval && inhibitionTime == trigger.inhibitionTime;
	}

	/**
	 * @return a copy with copies of the trigger actions
	 */
	@Override
	public Trigger clone() {
		try {
			Trigger clone = (Trigger)super.clone();
			clone.triggerActions = new ArrayList<TriggerAction>(triggerActions.size());
			for (TriggerAction action : triggerActions) {
				clone.triggerActions.add(action.clone());
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
