/*
 * A log action whose type is reported as a dashboard alert; it keeps LogAction's category and text
 * and adds no parameter text.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.agent.config.base.LogCategory;

/**
 * Alert that is shown in the dashboard
 */
public class DashboardAlertAction extends LogAction
{

	@BeanConstructor
	public DashboardAlertAction()
	{
		super();
	}

	public DashboardAlertAction(LogCategory category, String text)
	{
		super(category, text);
	}

	@Override
	public ActionType getActionType()
	{
		return ActionType.DASHBOARD_ALERT;
	}

}
