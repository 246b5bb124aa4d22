package com.torrenex.data.user.viewsettings;

import com.google.common.collect.Lists;
import com.torrenex.agent.config.transactions.PolicyEventType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * View settings associated with the dashboard
 *
 */
public class DashboardSettings implements Serializable
{
	/**
	 * A new instance shows the average time until a caller sets another measure.
	 */
	private TransactionPrimaryMeasure transactionPrimaryMeasure = TransactionPrimaryMeasure.AVERAGE_TIME;
	private List<String> sparklineIds = Lists.newArrayList();
	private boolean defaultSparklineTypes = true;
	/**
	 * Starts as one entry per policy type, built by createDefaultProblemPolicyEventConfigs, so a
	 * fresh instance is never empty.
	 */
	private List<ProblemPolicyEventConfig> problemPolicyEventTypes = createDefaultProblemPolicyEventConfigs();
	private ProblemPolicyPrimaryMeasure problemPolicyPrimaryMeasure = ProblemPolicyPrimaryMeasure.ABSOLUTE;

	public DashboardSettings()
	{
	}

	/**
	 * Gets the primary measure
	 * @return the {@link #transactionPrimaryMeasure}
	 */
	public TransactionPrimaryMeasure getTransactionPrimaryMeasure()
	{
		return transactionPrimaryMeasure;
	}

	/**
	 * Sets the primary measure
	 * @param transactionPrimaryMeasure
	 *            the {@link #transactionPrimaryMeasure} to set
	 */
	public void setTransactionPrimaryMeasure(TransactionPrimaryMeasure transactionPrimaryMeasure)
	{
		this.transactionPrimaryMeasure = transactionPrimaryMeasure;
	}

	/**
	 * Gets the selected sparkline ids
	 * @return the {@link #sparklineIds}
	 */
	public List<String> getSparklineIds()
	{
		// Returns the live list, so changes to it change these settings directly.
		return sparklineIds;
	}

	/**
	 * Sets the selected sparkline ids
	 * @param sparklineIds
	 *            the {@link #sparklineIds} to set
	 */
	public void setSparklineIds(List<String> sparklineIds)
	{
		// Stores the given list itself without copying; null is accepted as is.
		this.sparklineIds = sparklineIds;
	}

	/**
	 * @return the {@link #defaultSparklineTypes}
	 */
	public boolean isDefaultSparklineTypes()
	{
		return defaultSparklineTypes;
	}

	/**
	 * @param defaultSparklineTypes the {@link #defaultSparklineTypes} to set
	 */
	public void setDefaultSparklineTypes(boolean defaultSparklineTypes)
	{
		this.defaultSparklineTypes = defaultSparklineTypes;
	}

	/**
	 * @return the {@link #problemPolicyEventTypes}
	 */
	public List<ProblemPolicyEventConfig> getProblemPolicyEventTypes()
	{
		return problemPolicyEventTypes;
	}

	/**
	 * @param problemPolicyEventTypes the {@link #problemPolicyEventTypes} to set
	 */
	public void setProblemPolicyEventTypes(List<ProblemPolicyEventConfig> problemPolicyEventTypes)
	{
		this.problemPolicyEventTypes = problemPolicyEventTypes;
	}

	/**
	 * @return the {@link #problemPolicyPrimaryMeasure}
	 */
	public ProblemPolicyPrimaryMeasure getProblemPolicyPrimaryMeasure()
	{
		return problemPolicyPrimaryMeasure;
	}

	/**
	 * @param problemPolicyPrimaryMeasure the {@link #problemPolicyPrimaryMeasure} to set
	 */
	public void setProblemPolicyPrimaryMeasure(ProblemPolicyPrimaryMeasure problemPolicyPrimaryMeasure)
	{
		this.problemPolicyPrimaryMeasure = problemPolicyPrimaryMeasure;
	}

	/**
	 * Adds one config per ProblemPolicyEventConfig.ALL_POLICY_TYPES, in that order. Every type
	 * starts selected except SLOW. It reads no instance fields, so calling it from a field
	 * initializer does not depend on field order.
	 */
	private List<ProblemPolicyEventConfig> createDefaultProblemPolicyEventConfigs()
	{
		List<ProblemPolicyEventConfig> list = new ArrayList<>();
		for (PolicyEventType eventType : ProblemPolicyEventConfig.ALL_POLICY_TYPES)
		{
			ProblemPolicyEventConfig config = new ProblemPolicyEventConfig();
			config.setSelected(eventType != PolicyEventType.SLOW);
			config.setPolicyEventType(eventType);
			list.add(config);
		}
		return list;
	}
}
