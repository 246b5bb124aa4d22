/*
 * A text action typed as an inbox event; it carries only the inherited text.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;

/**
 * Send a trigger action event to the "Inbox"
 */
public class InboxAction extends TextAction
{

	@BeanConstructor
	public InboxAction()
	{
		super();
	}

	public InboxAction(String text)
	{
		super(text);
	}

	@Override
	public ActionType getActionType()
	{
		return ActionType.INBOX;
	}

	@Override
	protected String getParameterDescription()
	{
		// Returning null keeps the description to the bare action type, with no brackets.
		return null;
	}

}
