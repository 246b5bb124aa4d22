/*
 * Stores a sparkline selection as a serializable pair of main and sub id strings taken from a
 * telemetry identifier. The TelemetryType and TelemetryIdentifier constructors funnel into the
 * two-string constructor, which copies both ids. matches later checks a TelemetryType against the
 * stored pair.
 */
package com.torrenex.data.user.viewsettings;

import com.google.common.base.Objects;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

import java.io.Serializable;

public class SparkLineMemento implements Serializable
{
	private String mainId;
	private String subId;

	public SparkLineMemento()
	{
	}
	
	public SparkLineMemento(String mainId, String subId)
	{
		this.mainId = mainId;
		this.subId = subId;
	}
	
	/**
	 * Chains through the TelemetryIdentifier constructor, so both ids come from
	 * telemetryType.getTelemetryIdentifier().
	 */
	public SparkLineMemento(TelemetryType telemetryType)
	{
		this(telemetryType.getTelemetryIdentifier());
	}
	
	public SparkLineMemento(TelemetryIdentifier telemetryIdentifier)
	{
		this(telemetryIdentifier.getMainId(),  telemetryIdentifier.getSubId());
	}

	/**
	 * @return the {@link #mainId}
	 */
	public String getMainId()
	{
		return mainId;
	}

	/**
	 * @param mainId the {@link #mainId} to set
	 */
	public void setMainId(String mainId)
	{
		this.mainId = mainId;
	}

	/**
	 * @return the {@link #subId}
	 */
	public String getSubId()
	{
		return subId;
	}

	/**
	 * @param subId the {@link #subId} to set
	 */
	public void setSubId(String subId)
	{
		this.subId = subId;
	}

	public boolean matches(TelemetryType telemetryType)
	{
		TelemetryIdentifier telemetryIdentifier = telemetryType.getTelemetryIdentifier();
		// Guava Objects.equal treats two nulls as equal, so a memento with a null subId matches
		// only a type whose identifier's subId is also null; both ids must match.
		return Objects.equal(telemetryIdentifier.getMainId(), mainId) && Objects.equal(telemetryIdentifier.getSubId(), subId);
	}
}
