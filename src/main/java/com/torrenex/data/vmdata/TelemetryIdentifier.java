/*
 * Sortable, hashable key of a telemetry, made of a main id and an optional sub id. Ordering,
 * equality and hash code all use both ids, with the main id compared first.
 */
package com.torrenex.data.vmdata;

import com.torrenex.agent.util.Comparisons;

import java.io.Serializable;

/**
 * Names a telemetry by its main id (for example "pdb" for the JDBC probe) and an optional sub id.
 */
public class TelemetryIdentifier implements Serializable, Comparable<TelemetryIdentifier> {
	private String mainId;
	private String subId;

	/**
	 * PersistentTelemetryIdentifier's no-argument constructor calls this one implicitly; both ids
	 * stay null.
	 */
	public TelemetryIdentifier() {
	}

	public TelemetryIdentifier(String mainId, String subId) {
		this.mainId = mainId;
		this.subId = subId;
	}

	public String getMainId() {
		return mainId;
	}

	public String getSubId() {
		return subId;
	}

	@Override
	public int compareTo(TelemetryIdentifier o) {
		// Comparisons.compare decides where null ids sort; the sub id only breaks ties between
		// equal main ids.
		int compare = Comparisons.compare(mainId, o.mainId);
		return compare != 0 ? compare : Comparisons.compare(subId, o.subId);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof TelemetryIdentifier)) {
			return false;
		}
		TelemetryIdentifier that = (TelemetryIdentifier)o;
		return java.util.Objects.equals(mainId, that.mainId) && java.util.Objects.equals(subId, that.subId);
	}

	@Override
	public int hashCode() {
		return java.util.Objects.hash(mainId, subId);
	}

	@Override
	public String toString() {
		// A null sub id prints the main id alone, so "pdb" with no sub id gives "pdb", while main
		// id "pdb" and sub id "sel" give "pdb/sel".
		return subId == null ? mainId : mainId + "/" + subId;
	}
}
