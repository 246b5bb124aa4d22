/*
 * Extends the base trigger with an interval that defaults to hourly, reports each interval change
 * as a property event, and counts two triggers as the same counter type only when both are data
 * triggers with equal intervals.
 */
package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;

public abstract class DataTrigger extends Trigger {
	
	public static final String PROPERTY_INTERVAL = "interval";
	
	private Interval interval = Interval.HOUR;
	
	@BeanConstructor
	protected DataTrigger() {
	}
	
	protected DataTrigger(Interval interval, int counterMaxValue, Interval counterInterval, int counterIntervalCount) {
		super(counterMaxValue, counterInterval, counterIntervalCount);
		this.interval = interval;
	}

	public Interval getInterval() {
		return interval;
	}

	@BeanAccessor
	public void setInterval(Interval interval) {
		// The old value is captured before assignment so listeners receive both the previous and
		// the new interval.
		Interval previousInterval = this.interval;
		this.interval = interval;
		firePropertyChange(PROPERTY_INTERVAL, previousInterval, interval);
	}
	
	@Override
	public boolean isIdenticalCounterType(Trigger trigger) {
		// A non-DataTrigger, including null, fails the instanceof test, so the base comparison
		// never runs.
		if(!(trigger instanceof DataTrigger && super.isIdenticalCounterType(trigger))) {
			return false;
		}
		
		DataTrigger that = (DataTrigger) trigger;

		if(interval != that.interval) {
			return false;
		}
		
		return true;
	}
}
