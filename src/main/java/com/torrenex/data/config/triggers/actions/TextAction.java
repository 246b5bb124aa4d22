/*
 * Abstract base for actions that carry a text property, which starts as the empty string; setText
 * announces each change through a property-change event.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;

abstract public class TextAction extends TriggerAction
{

	public static final String PROPERTY_TEXT = "text";

	private String text = "";

	protected TextAction()
	{
		// default (used in beans)
	}

	protected TextAction(String text)
	{
		this.text = text;
	}

	public String getText()
	{
		return text;
	}

	@BeanAccessor
	public void setText(String text)
	{
		String oldText = this.text;
		this.text = text;
		firePropertyChange(PROPERTY_TEXT, oldText, text);
	}

}
