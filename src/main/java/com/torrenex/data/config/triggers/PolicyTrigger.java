package com.torrenex.data.config.triggers;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.transactions.PolicyEventType;

import java.util.regex.Pattern;

/**
 * Fires when transactions whose name matches the name pattern ("*" for any run of characters, an
 * empty pattern for all transactions) end with the given policy outcome count times within the
 * interval.
 */
public class PolicyTrigger extends DataTrigger {
	public static final String PROPERTY_NAME_PATTERN = "namePattern";
	public static final String PROPERTY_POLICY_EVENT_TYPE = "policyEventType";

	private String namePattern = "";
	private PolicyEventType policyEventType = PolicyEventType.ERROR;
	private transient Pattern compiledPattern;

	@BeanConstructor
	public PolicyTrigger() {
	}

	public PolicyTrigger(String namePattern, PolicyEventType policyEventType, Interval interval, int count, Interval inhibitionInterval, int inhibitionTime) {
		super(interval, count, inhibitionInterval, inhibitionTime);
		this.namePattern = namePattern;
		this.policyEventType = policyEventType;
	}

	@BeanAccessor
	public String getNamePattern() {
		return namePattern;
	}

	@BeanAccessor
	public void setNamePattern(String namePattern) {
		String old = this.namePattern;
		this.namePattern = namePattern;
		compiledPattern = null;
		firePropertyChange(PROPERTY_NAME_PATTERN, old, namePattern);
	}

	@BeanAccessor
	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}

	@BeanAccessor
	public void setPolicyEventType(PolicyEventType policyEventType) {
		PolicyEventType old = this.policyEventType;
		this.policyEventType = policyEventType;
		firePropertyChange(PROPERTY_POLICY_EVENT_TYPE, old, policyEventType);
	}

	/**
	 * @return whether transactions of that name count for this trigger
	 */
	public boolean matches(String transactionName) {
		if (namePattern == null || namePattern.isEmpty()) {
			return true;
		}
		Pattern pattern = compiledPattern;
		if (pattern == null) {
			StringBuilder regex = new StringBuilder();
			String[] parts = namePattern.split("\\*", -1);
			for (int i = 0; i < parts.length; i++) {
				if (i > 0) {
					regex.append(".*");
				}
				regex.append(Pattern.quote(parts[i]));
			}
			compiledPattern = pattern = Pattern.compile(regex.toString());
		}
		return transactionName != null && pattern.matcher(transactionName).matches();
	}

	/**
	 * @return whether the other trigger may take this one's place and keep its counts: the same
	 * trigger, counting the same transactions and outcome the same way
	 */
	public boolean isReplaceable(PolicyTrigger trigger) {
		return getId() != null && getId().equals(trigger.getId()) && isIdenticalCounterType(trigger)
				&& policyEventType == trigger.policyEventType && String.valueOf(namePattern).equals(String.valueOf(trigger.namePattern));
	}

	@Override
	public String toString() {
		return "policy trigger " + policyEventType + " for \"" + namePattern + "\"";
	}
}
