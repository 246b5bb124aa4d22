/*
 * A named, typed dashboard counter built on the counters it inherits from TransactionCount. Counts
 * come in through add, count or countOverdue, and getCount reads one back by PolicyEventType.
 * Equality uses only the name and the type.
 */
package com.torrenex.data.dashboard;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.node.NodeType;

public class DashboardTransaction extends TransactionCount
{

	private String name;
	private final TransactionType transactionType;

	public DashboardTransaction(String name, TransactionType transactionType)
	{
		this.name = name;
		this.transactionType = transactionType;
	}

	public String getName()
	{
		return name;
	}

	public TransactionType getTransactionType()
	{
		return transactionType;
	}

	@Override
	public long getNormal()
	{
		return normal;
	}

	@Override
	public long getSlow()
	{
		return slow;
	}

	@Override
	public long getVerySlow()
	{
		return verySlow;
	}

	@Override
	public long getError()
	{
		return error;
	}

	@Override
	public long getOverdue()
	{
		return overdue;
	}

	/**
	 * Renaming changes equals and hashCode, so re-insert the object into any hash-based collection
	 * that holds it.
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	public void add(TransactionCount count)
	{
		normal += count.normal;
		slow += count.slow;
		verySlow += count.verySlow;
		error += count.error;
		overdue += count.overdue;
		// Every counter is summed, time included; merging 3 slow into 3 slow leaves 6.
		time += count.time;
	}

	@Override
	public String toString()
	{
		return "DashboardTransaction" + "{name='" + name + '\'' + "} " + super.toString();
	}

	public void countOverdue(long amount)
	{
		overdue += amount;
	}

	public void count(NodeType type, long amount, long elapsed)
	{
		// Elapsed time is added before the switch, so it is counted even when the type matches no
		// case and the amount is not recorded.
		time += elapsed;
		switch (type)
		{
			case NORMAL:
				normal += amount;
				break;
			case SLOW:
				slow += amount;
				break;
			case VERY_SLOW:
				verySlow += amount;
				break;
			case ERROR:
				error += amount;
				break;
		}
	}

	public long getCount(PolicyEventType type)
	{
		switch (type)
		{
			case ERROR:
				return error;
			case OVERDUE:
				return overdue;
			case VERY_SLOW:
				return verySlow;
			case SLOW:
				return slow;
			case NORMAL:
				return normal;
		}
		// This is reached only when the type matches none of the five cases, and the message is
		// the constant's name.
		throw new RuntimeException(type.name());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DashboardTransaction transaction = (DashboardTransaction) o;
		// Two null names count as equal, and the types are compared by reference.
		if (name != null ? !name.equals(transaction.name) : transaction.name != null)
			return false;
		return transactionType == transaction.transactionType;
	}

	@Override
	public int hashCode()
	{
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (transactionType != null ? transactionType.hashCode() : 0);
		return result;
	}
}
