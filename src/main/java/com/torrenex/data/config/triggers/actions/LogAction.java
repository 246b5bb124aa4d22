/*
 * A text action with a LogCategory level that starts as INFO. Subclasses such as the dashboard
 * alert reuse its category and text and change only the reported type.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.LogCategory;

public class LogAction extends TextAction
{

	public static final String PROPERTY_CATEGORY = "category";

	private LogCategory category = LogCategory.INFO;

	@BeanConstructor
	public LogAction()
	{
		super();
	}

	public LogAction(LogCategory category, String text)
	{
		super(text);
		this.category = category;
	}

	public LogCategory getCategory()
	{
		return category;
	}

	@BeanAccessor
	public void setCategory(LogCategory category)
	{
		LogCategory oldCategory = this.category;
		this.category = category;
		// Listeners get the previous category, which is INFO if the category was never set.
		firePropertyChange(PROPERTY_CATEGORY, oldCategory, category);
	}

	@Override
	public ActionType getActionType()
	{
		return ActionType.LOG;
	}

	@Override
	protected String getParameterDescription()
	{
		// There is no parameter, so the description is just the type name.
		return null;
	}

}
