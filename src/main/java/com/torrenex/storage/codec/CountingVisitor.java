/*
 * Sums count and time per policy type while a transaction tree is visited: once over all named,
 * non-remote nodes and once over web transactions only. preVisit does the counting and postVisit
 * does nothing.
 */
package com.torrenex.storage.codec;

import com.torrenex.agent.tree.AbstractTransactionTree;
import com.torrenex.agent.tree.node.NodeType;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.dashboard.TransactionCount;

public class CountingVisitor implements TreeNode.TreeVisitor
{
	private TimedCounts totals = new TimedCounts();
	private TimedCounts webTotals = new TimedCounts();
	
	public boolean count(AbstractTransactionTree<?, ?> input) throws Exception
	{
		// Unnamed nodes and remote nodes are skipped, so call edges are not counted twice.
		if (input.getName() != null && !TransactionType.isRemote(input.getTransactionType()))
		{
			totals.add(input.getPolicyType(), input.getCount(), input.getTime());
			if (input.getTransactionType() == TransactionType.WEB)
			{
				webTotals.add(input.getPolicyType(), input.getCount(), input.getTime());
			}
		}
		return true;
	}
	
	public void finish(AbstractTransactionTree<?, ?> input) throws Exception
	{
	}
	
	@Override
	public void postVisit(TreeNode node) throws Exception
	{
		finish((AbstractTransactionTree) node);
	}
	
	@Override
	public boolean preVisit(TreeNode node) throws Exception
	{
		return count((AbstractTransactionTree) node);
	}
	
	public TimedCounts getTotals()
	{
		return totals;
	}
	
	public TimedCounts getWebTotals()
	{
		return webTotals;
	}
	
	/**
	 * Adds totals to the counters it inherits from TransactionCount.
	 */
	public static class TimedCounts extends TransactionCount
	{
		private void add(NodeType type, long count, long time)
		{
			// Time always adds up, while the count goes only to the matching policy bucket; any
			// other type adds time alone.
			this.time += time;
			
			switch(type)
			{
			case ERROR:
				error += count;
				break;
			case NORMAL:
				normal += count;
				break;
			case SLOW:
				slow += count;
				break;
			case VERY_SLOW:
				verySlow += count;
				break;
			}
		}
		
		public long getTotalCount()
		{
			// Example: normal 5, slow 2, very slow 1 and error 1 give 9.
			return getNormal() + getSlow() + getVerySlow() + getError();
		}
	}
}
