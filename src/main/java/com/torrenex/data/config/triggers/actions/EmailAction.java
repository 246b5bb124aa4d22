/*
 * A text action that holds an email address and a category kept as a plain string, and each setter
 * fires a property change with the old and new value. Its description adds the address in
 * brackets.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.LogCategory;

public class EmailAction extends TextAction
{

	public static final String PROPERTY_EMAIL = "email";
	public static final String PROPERTY_CATEGORY = "category";

	private String email;
	/**
	 * Stored as the string form of a LogCategory, so the default is the toString value of WARNING,
	 * not the enum itself.
	 */
	private String category = LogCategory.WARNING.toString();

	@BeanConstructor
	public EmailAction()
	{
		super();
	}

	public EmailAction(String email, String category, String text)
	{
		super(text);
		this.email = email;
		this.category = category;
	}

	public String getEmail()
	{
		return email;
	}

	public void setEmail(String email)
	{
		String oldEmail = this.email;
		this.email = email;
		firePropertyChange(PROPERTY_EMAIL, oldEmail, email);
	}

	public String getCategory()
	{
		return category;
	}

	@BeanAccessor
	public void setCategory(String category)
	{
		String oldCategory = this.category;
		this.category = category;
		firePropertyChange(PROPERTY_CATEGORY, oldCategory, category);
	}

	@Override
	public ActionType getActionType()
	{
		return ActionType.EMAIL;
	}

	@Override
	protected String getParameterDescription()
	{
		// A null address makes getDescription leave out the bracketed part.
		return email;
	}

}
