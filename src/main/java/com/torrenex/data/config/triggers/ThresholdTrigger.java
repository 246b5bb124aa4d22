/*
 * Configures a trigger tied to one threshold. The bean constructor leaves the identifier null so
 * the XML bean accessors can set it. The full constructor passes the interval, count and
 * inhibition settings to the superclass and then stores the identifier.
 */
package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.vmdata.ThresholdIdentifier;

/**
 * Fires when the telemetry of a threshold violates it count times within the interval.
 */
public class ThresholdTrigger extends DataTrigger {
	public static final String PROPERTY_THRESHOLD_IDENTIFIER = "thresholdIdentifier";

	private ThresholdIdentifier thresholdIdentifier;

	@BeanConstructor
	public ThresholdTrigger() {
	}

	public ThresholdTrigger(ThresholdIdentifier thresholdIdentifier, Interval interval, int count, Interval inhibitionInterval, int inhibitionTime) {
		super(interval, count, inhibitionInterval, inhibitionTime);
		this.thresholdIdentifier = thresholdIdentifier;
	}

	@BeanAccessor
	public ThresholdIdentifier getThresholdIdentifier() {
		return thresholdIdentifier;
	}

	@BeanAccessor
	public void setThresholdIdentifier(ThresholdIdentifier thresholdIdentifier) {
		// The old value is read before the assignment so that the change event carries both the
		// previous identifier and the new one.
		ThresholdIdentifier old = this.thresholdIdentifier;
		this.thresholdIdentifier = thresholdIdentifier;
		firePropertyChange(PROPERTY_THRESHOLD_IDENTIFIER, old, thresholdIdentifier);
	}
}
