/*
 * Holds one threshold's settings as bean properties: whether it is on, which telemetry it watches,
 * an optional custom name and the two optional bounds. Each setter saves the old value, stores the
 * new one and passes both to firePropertyChange under the property's constant. ThresholdState
 * reads the bounds and the custom name when it checks values.
 */
package com.torrenex.data.config.thresholds;

import com.torrenex.agent.config.base.AbstractXmlBean;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.CheckedString;
import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;

/**
 * Bounds for the values of one telemetry; a value above the upper or below the lower bound
 * violates the threshold. A bound that is null is not checked. The custom name, when checked,
 * names the threshold instead of the telemetry.
 */
public class Threshold extends AbstractXmlBean {
	/**
	 * Property names used in the change events; each matches the name of its accessor pair.
	 */
	public static final String PROPERTY_ENABLED = "enabled";
	public static final String PROPERTY_TELEMETRY_IDENTIFIER = "telemetryIdentifier";
	public static final String PROPERTY_CUSTOM_NAME = "customName";
	public static final String PROPERTY_LOWER_BOUND = "lowerBound";
	public static final String PROPERTY_UPPER_BOUND = "upperBound";

	/**
	 * A new threshold starts enabled.
	 */
	private boolean enabled = true;
	/**
	 * Has no default, so a new threshold watches no telemetry until it is set.
	 */
	private PersistentTelemetryIdentifier telemetryIdentifier;
	/**
	 * Starts as an empty CheckedString rather than null, since ThresholdState calls getUsedValue
	 * on it without a null check; passing null to the setter removes that guarantee.
	 */
	private CheckedString customName = new CheckedString();
	/**
	 * Boxed Long, so that null can mean the bound is not checked; ThresholdState compares a value
	 * strictly against each bound that is set.
	 */
	private Long lowerBound;
	private Long upperBound;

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
	public PersistentTelemetryIdentifier getTelemetryIdentifier() {
		return telemetryIdentifier;
	}

	@BeanAccessor
	public void setTelemetryIdentifier(PersistentTelemetryIdentifier telemetryIdentifier) {
		// The old value is read before the assignment so that the change carries both values.
		PersistentTelemetryIdentifier old = this.telemetryIdentifier;
		this.telemetryIdentifier = telemetryIdentifier;
		firePropertyChange(PROPERTY_TELEMETRY_IDENTIFIER, old, telemetryIdentifier);
	}

	@BeanAccessor
	public CheckedString getCustomName() {
		return customName;
	}

	@BeanAccessor
	public void setCustomName(CheckedString customName) {
		CheckedString old = this.customName;
		this.customName = customName;
		firePropertyChange(PROPERTY_CUSTOM_NAME, old, customName);
	}

	@BeanAccessor
	public Long getLowerBound() {
		return lowerBound;
	}

	@BeanAccessor
	public void setLowerBound(Long lowerBound) {
		Long old = this.lowerBound;
		this.lowerBound = lowerBound;
		firePropertyChange(PROPERTY_LOWER_BOUND, old, lowerBound);
	}

	@BeanAccessor
	public Long getUpperBound() {
		return upperBound;
	}

	@BeanAccessor
	public void setUpperBound(Long upperBound) {
		Long old = this.upperBound;
		this.upperBound = upperBound;
		firePropertyChange(PROPERTY_UPPER_BOUND, old, upperBound);
	}
}
