/*
 * Holds the call counts of one transaction split by policy outcome (normal, slow, very slow,
 * error, overdue), plus the time spent. The fields are protected, so subclasses and the package
 * can set them directly. The no-argument constructor leaves every value at zero.
 */
package com.torrenex.data.dashboard;

import java.io.Serializable;

/**
 * Call counts of a transaction by policy outcome, and the time spent in it.
 */
public class TransactionCount implements Serializable
{
	protected long normal;
	protected long slow;
	protected long verySlow;
	protected long error;
	protected long overdue;
	protected long time;

	public TransactionCount()
	{
	}

	public TransactionCount(long normal, long slow, long verySlow, long error, long overdue, long time)
	{
		this.normal = normal;
		this.slow = slow;
		this.verySlow = verySlow;
		this.error = error;
		this.overdue = overdue;
		this.time = time;
	}

	public long getNormal()
	{
		return normal;
	}

	public long getSlow()
	{
		return slow;
	}

	public long getVerySlow()
	{
		return verySlow;
	}

	public long getError()
	{
		return error;
	}

	public long getOverdue()
	{
		return overdue;
	}

	public long getTime()
	{
		return time;
	}

	@Override
	public String toString()
	{
		// Prints all six values on one line. For example, normal=3 and slow=1 with the rest zero
		// gives TransactionCount{normal=3, slow=1, verySlow=0, error=0, overdue=0, time=0}.
		return "TransactionCount{normal=" + normal + ", slow=" + slow + ", verySlow=" + verySlow + ", error=" + error
				+ ", overdue=" + overdue + ", time=" + time + '}';
	}
}
