/*
 * Identifies a threshold by a persistent telemetry identifier plus an optional custom name.
 * equals, hashCode and compareTo all use these same two fields, so instances behave consistently
 * as map keys and in sorted collections. setCustomName turns an empty name into null, so "no name"
 * has a single stored form.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.util.Comparisons;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

/**
 * An identifier used for thresholds 
 *
 */
public class ThresholdIdentifier implements Serializable, Comparable<ThresholdIdentifier>
{
	/**
	 * The telemetry identifier
	 */
	private PersistentTelemetryIdentifier telemetryIdentifier;
	/**
	 * An optional custom name
	 */
	private String customName;
	
	@BeanConstructor
	public ThresholdIdentifier()
	{
	}
	
	public ThresholdIdentifier(PersistentTelemetryIdentifier telemetryIdentifier, String customName)
	{
		this.telemetryIdentifier = telemetryIdentifier;
		setCustomName(customName);
	}
	
	/**
	 * Leaves customName null, giving the same state as passing null or "" to the two-argument
	 * constructor.
	 */
	public ThresholdIdentifier(PersistentTelemetryIdentifier telemetryIdentifier)
	{
		this.telemetryIdentifier = telemetryIdentifier;
	}
	
	public void setCustomName(String customName) {
		// Normalising "" to null means new ThresholdIdentifier(id, "") equals new
		// ThresholdIdentifier(id) and has the same hash code.
		this.customName = customName != null && ! customName.isEmpty() ? customName : null;
	}

	/**
	 * Gets the telemetry identifier
	 * @return the {@link #telemetryIdentifier}
	 */
	public PersistentTelemetryIdentifier getTelemetryIdentifier()
	{
		return telemetryIdentifier;
	}

	/**
	 * Sets the telemetry identifier
	 * @param telemetryIdentifier
	 *            the {@link #telemetryIdentifier} to set
	 */
	public void setTelemetryIdentifier(PersistentTelemetryIdentifier telemetryIdentifier)
	{
		this.telemetryIdentifier = telemetryIdentifier;
	}

	/**
	 * Gets the custom name
	 * @return the {@link #customName}
	 */
	public String getCustomName()
	{
		return customName;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		// Comparing getClass() rather than using instanceof means an instance of a subclass is
		// never equal to a plain ThresholdIdentifier.
		if (obj == null || getClass() != obj.getClass())
		{
			return false;
		}

		ThresholdIdentifier that = (ThresholdIdentifier) obj;

		if (customName != null ? !customName.equals(that.customName) : that.customName != null)
		{
			return false;
		}
		if (telemetryIdentifier != null ? !telemetryIdentifier.equals(that.telemetryIdentifier) : that.telemetryIdentifier != null)
		{
			return false;
		}

		return true;
	}

	@Override
	public int hashCode()
	{
		// A null field contributes 0, matching the null handling in equals, and the running result
		// is multiplied by 31 before the name's hash is added.
		int result = telemetryIdentifier != null ? telemetryIdentifier.hashCode() : 0;
		result = 31 * result + (customName != null ? customName.hashCode() : 0);
		return result;
	}

	@Override
	public int compareTo(@NotNull ThresholdIdentifier o)
	{
		// The other object is passed first, so the order is the reverse of Comparisons.compare
		// applied to this object and then the other.
		int compare = Comparisons.compare(o.getTelemetryIdentifier(), getTelemetryIdentifier());
		if (compare == 0){
			// The custom name only breaks ties when the telemetry identifiers compare as equal.
			compare = Comparisons.compare(o.getCustomName(), getCustomName());
		}
		return compare;
	}

	@Override
	public String toString()
	{
		return "ThresholdIdentifier{" + "telemetryIdentifier=" + telemetryIdentifier + ", customName='" + customName + '\'' + '}';
	}
}
