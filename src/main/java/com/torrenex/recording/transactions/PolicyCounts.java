package com.torrenex.recording.transactions;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.data.config.triggers.DataTrigger;
import com.torrenex.data.config.triggers.PolicyTrigger;

import java.util.EnumMap;
import java.util.Map;

/**
 * The transaction counts of one transaction name per policy outcome.
 */
public class PolicyCounts {
	private final Map<PolicyEventType, Long> counts = new EnumMap<>(PolicyEventType.class);

	public void add(PolicyEventType type, long count) {
		if (type != null) {
			counts.merge(type, count, Long::sum);
		}
	}

	/**
	 * @return the count of the outcome the (policy) trigger watches
	 */
	public long countFor(DataTrigger trigger) {
		Long count = counts.get(((PolicyTrigger)trigger).getPolicyEventType());
		return count == null ? 0 : count;
	}
}
