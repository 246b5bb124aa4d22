/*
 * Abstract XML bean for a naming element that requires protocol version V1. Two elements count as
 * identical whenever their runtime classes match, whatever their contents.
 */
package com.torrenex.agent.config.transactions;

import com.torrenex.agent.protocol.ProtocolAware;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.config.base.AbstractXmlBean;

public abstract class NamingElement extends AbstractXmlBean implements ProtocolAware
{
	public static final String PROPERTY_DISPLAY_NAME = "displayName";

	public abstract String getDisplayName();

	public abstract boolean canBeStatic();

	@Override
	public ProtocolVersion getProtocolRequirement()
	{
		return ProtocolVersion.V1;
	}

	public boolean isIdentical(NamingElement other)
	{
		return other.getClass().equals(getClass());
	}

}
