/*
 * Turns an agent transaction tree into an AggregatedTransactionTree: the pre-order visit merges
 * each agent node into a child keyed by name, policy, type and description id, and adds its time,
 * count and payloads. Remote nodes are renamed to their consolidated call site, and descriptions
 * over the dictionary cap are replaced and reported to CapListener. Call-site ids go through
 * CallSiteCache.resolveSite, and leave moves the cursor back up only where enter moved it down.
 */
package com.torrenex.storage.codec;

import com.google.inject.Singleton;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.util.collection.CallQueue;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.tree.AgentTransactionTree;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.storage.codec.StatementCache.CacheHandle;

@Singleton
public class TransactionTreeBuilder
{
	private final StringDictionary descriptionLimiter;
	private final CacheHandle cacheHandle;
	private final CallSiteCache siteResolver;
	private final CapListener capListener;
	
	public TransactionTreeBuilder(StringDictionary descriptionLimiter, CacheHandle cacheHandle, CallSiteCache siteResolver, CapListener capListener)
	{
		this.descriptionLimiter = descriptionLimiter;
		this.cacheHandle = cacheHandle;
		this.siteResolver = siteResolver;
		this.capListener = capListener;
	}
	
	public AggregatedTransactionTree buildTree(final AgentTransactionTree root, final long vmId)
	{
		final AggregatedTransactionTree target = new AggregatedTransactionTree();
		
		root.visit(new TreeNode.TreeVisitor()
		{
			AggregatedTransactionTree current = target;
			final AggregatedTransactionTree scratch = new AggregatedTransactionTree();
			// remembers for each entered node whether a child was created, so that leave() only ascends then
			final CallQueue<Boolean> stack = new CallQueue<>();
			
			public boolean enter(AgentTransactionTree input) throws Exception
			{
				boolean valid = true;
				
				// The root only supplies a possible call site and adds no node.
				if (input != root)
				{
					String name = input.getName();
					int typeId = 0;
					if (input.getTransactionType() == TransactionType.REMOTE)
					{
						SpanContext callSite = TransactionTree.getCallSite(name);
						SpanContext resolved = siteResolver.lookupSite(callSite, true);
						
						if (resolved == null)
						{
							// Over the threshold the remote node is dropped; current stays put, so
							// its children merge into the nearest kept ancestor.
							valid = false;
						}
						else if (resolved != callSite)
						{ // unconsolidated call site resolved
							name = resolved.toString();
						}
					}
					else
					{
						typeId = descriptionLimiter.getDescriptionId(name, DescriptionKind.TRANSACTION, cacheHandle);
						// Integer.MAX_VALUE marks a description over the cap. Using id 0 collapses
						// all capped names under one parent, policy and type into one node.
						if (typeId == Integer.MAX_VALUE)
						{
							capListener.onTransactionCapped(name);
							name = "<capped description>";
							typeId = 0;
						}
					}
					
					if (valid)
					{
						current = current.getOrCreateChild(
								scratch.createKey(name, input.getPolicyTypeString(), input.getTransactionType(), typeId));
						current.addTime(input.getTime());
						current.addCount(input.getCount());
						for(PayloadEntry payload : input.getPayloads())
						{
							// A capped payload description is rewritten on the agent's own entry
							// before it is added.
							if (descriptionLimiter.getDescriptionId(payload.getDescription(), DescriptionKind.PAYLOAD, cacheHandle) == Integer.MAX_VALUE)
							{
								capListener.onPayloadCapped(payload.getDescription());
								payload.setDescription("<capped description>");
							}
							
							current.addPayload(payload, false, null);
						}
					}
				}
				
				if (valid && input.getCallSiteId() != null)
				{
					// Combines the agent's call-site id with the VM id. A null result means too
					// many new sites, and it is still stored, clearing the node's call site.
					SpanContext resolved = siteResolver.resolveSite(input, new SpanContext(input.getCallSiteId(), vmId));
					if (resolved == null)
					{
						capListener.onOverflow();
					}
					
					current.setCallSite(resolved);
				}
				
				stack.push(valid);
				
				return true;
			}
			
			public void leave(AgentTransactionTree input) throws Exception
			{
				if (stack.pop())
				{
					current = (AggregatedTransactionTree) current.getParent();
				}
			}
			
			@Override
			public void postVisit(TreeNode node) throws Exception
			{
				leave((AgentTransactionTree) node);
			}
			
			@Override
			public boolean preVisit(TreeNode node) throws Exception
			{
				return enter((AgentTransactionTree) node);
			}
		});
		
		return target;
	}
	
	/**
	 * Receives each dropped or capped item as the builder meets it, so the caller can report or
	 * count it.
	 */
	public static interface CapListener
	{
		void onOverflow();

		void onTransactionCapped(String description);

		void onPayloadCapped(String description);
	}
}
