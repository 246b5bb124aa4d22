package com.torrenex.data.user.viewsettings;

import com.torrenex.agent.config.transactions.PolicyEventType;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Whether the dashboard's problem view shows one policy outcome.
 */
public class ProblemPolicyEventConfig implements Serializable
{
	/**
	 * The outcomes that count as problems, in the order the dashboard shows them.
	 */
	public static final List<PolicyEventType> ALL_POLICY_TYPES = Collections.unmodifiableList(
			Arrays.asList(PolicyEventType.ERROR, PolicyEventType.OVERDUE, PolicyEventType.VERY_SLOW, PolicyEventType.SLOW));

	private PolicyEventType policyEventType;
	private boolean selected;

	public PolicyEventType getPolicyEventType()
	{
		return policyEventType;
	}

	public void setPolicyEventType(PolicyEventType policyEventType)
	{
		this.policyEventType = policyEventType;
	}

	public boolean isSelected()
	{
		return selected;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
}
