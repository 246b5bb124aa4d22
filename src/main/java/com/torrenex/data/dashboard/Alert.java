/*
 * A serializable, comparable record of one dashboard alert: its time, log category, description,
 * group VM and last VM. Only the time can change after construction.
 */
package com.torrenex.data.dashboard;

import com.torrenex.agent.config.base.LogCategory;
import com.torrenex.agent.util.Comparisons;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public class Alert implements Serializable, Comparable<Alert>
{

	private long time;
	private LogCategory category;
	private String description;
	private VM lastVm;
	private VM groupVm;

	/**
	 * The parameter order differs from the field order: the group VM comes first and the last VM
	 * comes last.
	 */
	public Alert(VM groupVm, long time, LogCategory category, String description, VM lastVM)
	{
		this.groupVm = groupVm;
		this.time = time;
		this.category = category;
		this.description = description;
		this.lastVm = lastVM;
	}

	public VM getGroupVm()
	{
		return groupVm;
	}

	public VM getLastVM()
	{
		return lastVm;
	}

	public long getTime()
	{
		return time;
	}

	public void setTime(long time)
	{
		this.time = time;
	}

	public LogCategory getCategory()
	{
		return category;
	}

	public String getDescription()
	{
		return description;
	}

	@Override
	public String toString()
	{
		return "Alert{" +
				"time=" + time +
				", category=" + category +
				", description='" + description + '\'' +
				", lastVM=" + lastVm +
				'}';
	}

	@Override
	public int compareTo(@NotNull Alert alert)
	{
		// Alerts sort by time first, then by category, group VM, description and last VM. Each tie
		// falls through to the next key, and every key after time is compared through
		// Comparisons.compare.
		int i = Long.compare(time, alert.time);
		if (i == 0)
		{
			i = Comparisons.compare(category, alert.category);
			if (i == 0)
			{
				i = Comparisons.compare(groupVm, alert.groupVm);
				if (i == 0)
				{
					i = Comparisons.compare(description, alert.description);
					if (i == 0)
					{
						i = Comparisons.compare(lastVm, alert.lastVm);
					}
				}
			}
		}
		return i;
	}
}
