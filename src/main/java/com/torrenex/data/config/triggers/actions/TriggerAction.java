/*
 * Abstract base for trigger actions. Each subclass names its ActionType and an optional parameter
 * text, and getDescription joins them as the type followed by the parameter in square brackets.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.AbstractXmlBean;

public abstract class TriggerAction extends AbstractXmlBean implements Cloneable
{

	public static final String PROPERTY_DESCRIPTION = "description";

	public abstract ActionType getActionType();

	protected abstract String getParameterDescription();

	public String getDescription()
	{
		StringBuilder builder = new StringBuilder();
		builder.append(getActionType().toString());
		String parameterDescription = getParameterDescription();
		if (parameterDescription != null)
		{
			builder.append(" [").append(parameterDescription).append("]");
		}
		return builder.toString();
	}

	@Override
	public TriggerAction clone()
	{
		try
		{
			// The copy comes from super.clone. A CloneNotSupportedException is wrapped in a
			// RuntimeException, so callers need no checked handling.
			return (TriggerAction) super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new RuntimeException(e);
		}
	}

}
