/*
 * An artifact action that records data for a set duration, given as a count and a TimeUnit, with
 * an option to split transactions. Each setter fires a property change with the old and new value.
 * The description shows the duration: time 5 with MINUTES gives "5 " followed by whatever
 * TimeUnit.getName returns for 5.
 */
package com.torrenex.data.config.triggers.actions;

import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.BeanConstructor;
import com.torrenex.data.config.triggers.TimeUnit;

public class RecordJpsAction extends ArtifactAction
{

	public static final String PROPERTY_TIME = "time";
	public static final String PROPERTY_TIME_UNIT = "timeUnit";
	public static final String PROPERTY_SPLIT_TRANSACTIONS = "splitTransactions";

	/**
	 * With these defaults the duration is one minute and transactions are not split.
	 */
	private int time = 1;
	private TimeUnit timeUnit = TimeUnit.MINUTES;
	private boolean splitTransactions = false;

	@BeanConstructor
	public RecordJpsAction()
	{
		super();
	}

	public RecordJpsAction(String artifactName, boolean openAfterCompletion, int time, TimeUnit timeUnit, boolean splitTransactions)
	{
		// Here the first argument is an artifact name, which is passed to ArtifactAction.
		super(artifactName, openAfterCompletion);
		this.time = time;
		this.timeUnit = timeUnit;
		this.splitTransactions = splitTransactions;
	}

	public int getTime()
	{
		return time;
	}

	@BeanAccessor
	public void setTime(int time)
	{
		int oldTime = this.time;
		this.time = time;
		firePropertyChange(PROPERTY_TIME, oldTime, time);
	}

	public TimeUnit getTimeUnit()
	{
		return timeUnit;
	}

	@BeanAccessor
	public void setTimeUnit(TimeUnit timeUnit)
	{
		TimeUnit oldTimeUnit = this.timeUnit;
		this.timeUnit = timeUnit;
		firePropertyChange(PROPERTY_TIME_UNIT, oldTimeUnit, timeUnit);
	}

	public boolean isSplitTransactions()
	{
		return splitTransactions;
	}

	public void setSplitTransactions(boolean splitTransactions)
	{
		boolean oldSplitTransactions = this.splitTransactions;
		this.splitTransactions = splitTransactions;
		firePropertyChange(PROPERTY_SPLIT_TRANSACTIONS, oldSplitTransactions, splitTransactions);
	}

	@Override
	public ActionType getActionType()
	{
		return ActionType.RECORD_DATA;
	}

	@Override
	protected String createDefaultArtifactName()
	{
		return "Data snapshot";
	}

	@Override
	protected String getParameterDescription()
	{
		// With the defaults this yields "1 " plus timeUnit.getName(1). A null timeUnit would throw
		// a NullPointerException at this point.
		return time + " " + timeUnit.getName(time);
	}

}
