/*
 * Serves graph and tree views built from per-VM transaction trees collected through
 * StatementFactory. buildGraph feeds every VM tree into a GraphBuilder, whose
 * onTreeStart/onTreeEnd callbacks turn top-level transactions into edges from the calling VM or
 * the world vertex and turn shown probe payloads into probe vertices. buildGraph then prunes empty
 * groups, VMs without data, dangling references and self-loops. The tree and data methods build a
 * summary tree over one VM, its group or all VMs via buildSummary. They then filter call sites by
 * VM and pass the result to TransactionDataBuilder or the cursor provider. Probe description ids
 * are interned in a map shared by all calls.
 */
package com.torrenex.transaction.view;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.recording.TorrenexProbe;
import com.torrenex.agent.tree.TreeNode.TreeVisitor;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.common.cursor.CallSiteCount;
import com.torrenex.common.cursor.ContextTransactionData;
import com.torrenex.common.cursor.ScopedCursor;
import com.torrenex.data.graph.ContainerEdge;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.ContainerVertexType;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.graph.TransactionVertex;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.server.api.TransactionDataSource;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.storage.codec.Percentage;
import com.torrenex.server.vm.VmRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

@Singleton
public class TransactionDataProvider implements TransactionDataSource {
	@Inject
	VmRegistry vmRegistry;
	@Inject
	StatementFactory vmGrouper;
	@Inject
	TransactionCursorProvider cursorWrapper;
	
	/**
	 * Grows for the provider's lifetime and assigns "1", "2", … in first-seen order, so a
	 * description keeps its id across graph builds; access goes through the synchronized internId.
	 */
	private Map<String, String> idByName = new HashMap<>();
	private int idCounter = 1;

	@Override
	public TransactionGraph buildGraph(TransactionCursor cursor) {
		GraphBuilder builder = new GraphBuilder();
		// Drives GraphBuilder's onTreeStart and onTreeEnd once for each VM tree.
		vmGrouper.collectAllTrees((ScopedCursor) cursor, true, builder);
		Set<String> toRemove = new HashSet<>();
		// update descriptions of groups to include the vm count, drop empty groups
		for(Map.Entry<ContainerVertex, Collection<Long>> entry : builder.vmsByGroup.asMap().entrySet()) {
			int size = entry.getValue().size();
			if(size > 0) {
				entry.getKey().description += " (" + size + " VMs)";
			} else {
				toRemove.add(entry.getKey().id);
			}
		}
		for(String key : toRemove) {
			builder.vertices.remove(key);
		}
		// prune VM vertices without transaction data
		Iterator<Map.Entry<String,ContainerVertex>> it = builder.vertices.entrySet().iterator();
		while(it.hasNext()) {
			Map.Entry<String, ContainerVertex> entry = it.next();
			if((entry.getValue().getVertexType() == ContainerVertexType.VM) && !builder.vmIds.contains(entry.getValue().getVMId())) {
				toRemove.add(entry.getKey());
				it.remove();
			}
		}
		if(!toRemove.isEmpty()) {
			// Drops edges and transaction vertices that reference any removed vertex, so the graph
			// keeps no dangling ids.
			builder.edges.keySet().removeIf(x -> toRemove.contains(x.startNode) || toRemove.contains(x.endNode));
			builder.transactionVertices.keySet().removeIf(x -> toRemove.contains(x.getContainerVertex().id));
		}
		// drop edges that start and end at the same vertex
		builder.edges.keySet().removeIf(x -> x.startNode != null && x.startNode.equals(x.endNode));
		return new TransactionGraph(
				builder.vertices, 
				builder.edges.keySet(),
				builder.transactionVertices.keySet());
	}

	private synchronized String internId(String name) {
		if(name == null) {
			return null;
		}
		// A null name stays null and takes no id.
		return idByName.computeIfAbsent(name, x -> Integer.toString(idCounter++)) ;
	}

	@Override
	public TransactionTreeData getTransactionTree(TransactionCursor cursor, ContainerVertex vertex) {
		// The world view is the summary rooted at the registry's root VM, with top-level execution
		// sites removed so that only local transactions remain.
		if(vertex.getVertexType() == ContainerVertexType.WORLD) {
			// world "tree" is our complete summary
			ScopedCursor scopedCursor = (ScopedCursor) cursor;
			TransactionTree tree = new TransactionTree();
			Percentage percentage = buildSummary(tree, scopedCursor, vmRegistry.getRootVm());
			// strip call site nodes at the top level
			for(Iterator<TransactionTree> ti = tree.iterator(); ti.hasNext(); ) {
				TransactionTree child = ti.next();
				if(child.isExecutionSite()) {
					ti.remove();
				}
			}
			// A null registry and showCalledFrom true mean remote nodes are dropped rather than
			// named.
			return new TransactionDataBuilder(scopedCursor, tree, new long[] { }, percentage, null).buildTransactionTree(true, true);
		} else {
			VM vm = vmRegistry.getVm(vertex.getVMId());
			if(vm != null) {
				// setVm is applied to copy() of the cursor, not to the caller's cursor.
				ScopedCursor vmCursor = ((ScopedCursor) cursor).copy();
				vmCursor.setVm(vm);
				return cursorWrapper.getTreeData(vmCursor, true, true);
			} else {
				return null;
			}
		}
	}
	
	@Override
	public TransactionData getTransactions(TransactionCursor cursor, ContainerVertex vertex) {
		return buildTransactionData(cursor, null, vertex, ScopedCursor.CursorMode.SINGLE);
	}

	@Override
	public TransactionTreeData getGroupTree(TransactionCursor cursor, ContainerVertex vertex) {
		if(vertex.getVertexType().containsVms()) {
			return (TransactionTreeData) buildTransactionData(cursor, vertex, null, ScopedCursor.CursorMode.MISSING);
		} else {
			return null;
		}
	}

	@Override
	public TransactionData getTransactionsBetween(TransactionCursor cursor, ContainerVertex sourceVertex, ContainerVertex targetVertex) {
		// Needs both vertices, with the source being a vertex that contains VMs.
		if(sourceVertex != null && targetVertex != null && sourceVertex.getVertexType().containsVms()) {
			return buildTransactionData(cursor, sourceVertex, targetVertex, ScopedCursor.CursorMode.MISSING);
		} else {
			return null;
		}
	}

	private TransactionData buildTransactionData(TransactionCursor cursor, ContainerVertex sourceVertex, ContainerVertex targetVertex, ScopedCursor.CursorMode cursorMode) {
		VM sourceVm = sourceVertex == null ? null : vmRegistry.getVm(sourceVertex.getVMId());
		// A probe target is answered from the source VM's probe data, falling back to the cursor's
		// VM.
		if(targetVertex != null && targetVertex.getVertexType() == ContainerVertexType.PROBE) {
			// probe data requested
			ScopedCursor vmCursor = ((ScopedCursor) cursor).copy();
			vmCursor.setVm(sourceVm != null ? sourceVm : cursor.getVm());
			String filter = targetVertex.description;
			// When the target id is exactly two characters long, no description filter is applied
			// and every entry of the probe type is taken.
			if(targetVertex.id.length() == 2) {
				filter = null;
			}
			return cursorWrapper.getTransactionData(vmCursor, true, true, targetVertex.getProbeType().getProbeType(), filter);
		} else {
			// The summary covers the target VM, or every VM when there is no target. Only call
			// sites resolving to the source VM or its group are counted, and any resolvable call
			// site counts when there is no source.
			VM targetVm = targetVertex == null ? null : vmRegistry.getVm(targetVertex.getVMId());
			TransactionTree summaryTree;
			summaryTree = new TransactionTree();
			buildSummary(summaryTree, (ScopedCursor) cursor, targetVm);
			CallSiteVisitor visitor = new CallSiteVisitor(sourceVm, cursor);
			summaryTree.visit(visitor);
	
			ScopedCursor contextScopedCursor = (ScopedCursor) cursor;
			ContextTransactionData data = new ContextTransactionData(contextScopedCursor, visitor.statsByCallSite, cursorMode);
			data.setVm(sourceVm != null ? sourceVm : cursor.getVm());
			return cursorWrapper.getFlatTreeData(data, true, true);
		}
	}

	@Override
	public TransactionTreeData getTreeBetween(TransactionCursor cursor, ContainerVertex sourceVertex, ContainerVertex targetVertex) {
		// build transaction tree summary from all of the outgoing functions
		VM sourceVm = vmRegistry.getVm(targetVertex.getVMId());
		if(sourceVm != null) {
			ScopedCursor scopedCursor = ((ScopedCursor) cursor).copy();
			TransactionTree tree = new TransactionTree();
			Percentage percentage = buildSummary(tree, scopedCursor, sourceVm);
			Set<VM> targetVms = findVmsInGroup(vmRegistry.getVm(sourceVertex.getVMId()), cursor);
			// remove call sites unrelated to the given VM (we already limited the transactions being considered but not the call sites)
			for(Iterator<TransactionTree> ti = tree.iterator(); ti.hasNext(); ) {
				TransactionTree child = ti.next();
				VM vm = findCallSiteVm(child);
				// Non-call-site children resolve to a null VM. With no source VM, only those
				// children survive; otherwise only children whose call-site VM is in the set
				// survive.
				if(targetVms == null ? vm != null : !targetVms.contains(vm)) {
					ti.remove();
				}
			}
			return new TransactionDataBuilder(scopedCursor, tree, new long[] { }, percentage, null).buildTransactionTree(true, true);
		} else {
			return null;
		}
	}
	
	/**
	 * currentTree and currentVm are valid only between onTreeStart and the matching onTreeEnd.
	 */
	private class GraphBuilder extends StatementFactory.TreeBuilderCallback {
		private TransactionTree currentTree;
		private ContainerVertex currentVm;
		private Map<String,ContainerVertex> vertices = new HashMap<>();
		private Map<ContainerEdge, ContainerEdge> edges = new HashMap<>();
		private Map<TransactionVertex, TransactionVertex> transactionVertices = new HashMap<>();
		// container vertex intern
		private ContainerVertex vertexKey = new ContainerVertex();
		// container edge intern
		private ContainerEdge edgeKey = new ContainerEdge();
		private Multimap<ContainerVertex, Long> vmsByGroup = HashMultimap.create();
		// intern transactionVertices
		private TransactionVertex transactionVertexKey = new TransactionVertex();
		private Set<Long> vmIds = new HashSet<>();
		
		/**
		 * A null description or groupId keeps whatever an earlier call set.
		 */
		private ContainerVertex getOrCreateVertex(ContainerVertex key, String description, String groupId) {
			ContainerVertex vertex = vertices.get(key.id);
			if(vertex == null) {
				vertex = new ContainerVertex(key.id);
				vertices.put(vertex.id, vertex);
			}
			if(description != null) {
				vertex.description = description;
			}
			if(groupId != null) {
				vertex.groupId = groupId;
			}
			return vertex;
		}
		
		private ContainerEdge getOrCreateEdge(ContainerVertex source, ContainerVertex target) {
			ContainerEdge edge = edges.get(edgeKey.init(source.id, target.id));
			if(edge == null) {
				edge = new ContainerEdge().init(source.id, target.id);
				edges.put(edge, edge);
			}
			return edge;
		}
		
		private TransactionVertex getOrCreateTransactionVertex(TransactionVertex key) {
			TransactionVertex vertex = transactionVertices.get(key);
			if(vertex == null) {
				vertex = new TransactionVertex().init(key.getContainerVertex(), key.getTransactionName(), key.isCallSite());
				transactionVertices.put(vertex, vertex);
			}
			return vertex;
		}

		@Override
		public TransactionTree onTreeStart(long id, byte policyType) {
			VM vm = vmRegistry.getVm(id);
			vmIds.add(id);
			currentVm = getVmVertex(id, vm, true);
			currentTree = new TransactionTree();
			return currentTree;
		}

		private ContainerVertex getVmVertex(long id, VM vm, boolean addToGroup) {
			// A pooled VM collapses into its host's group vertex; only onTreeStart adds it to
			// vmsByGroup, so callers never inflate the group size.
			if(vm != null && vm.getType() == VmType.POOLED) {
				VM host = vmRegistry.getVmByIdentifier(vm.getParentIdentifier());
				ContainerVertex hostVertex = getOrCreateVertex(vertexKey.initGroup(host.getId()), host.getName(), host.getGroupName());
				if(addToGroup) {
					vmsByGroup.put(hostVertex, id);
				}
				return hostVertex;
			} else {
				return getOrCreateVertex(vertexKey.initVM(id), vm != null ? vm.getName() : null, vm != null ? vm.getGroupName() : null);
			}
		}

		@Override
		protected void onTreeEnd(long id, byte policyType) {
			// merge tree into graph
			currentTree.visit(new TreeVisitor<TransactionTree>() {
				private boolean inRoot;
				
				@Override
				public boolean preVisit(TransactionTree node) throws Exception {
					if(node.getParent() == currentTree) {
						VM vm = findCallSiteVm(node);
						ContainerVertex sourceVertex;
						if(vm != null) {
							sourceVertex = getVmVertex(vm.getId(), vm, false);
							sourceVertex.outgoingToVm = true;
							currentVm.incomingFromVm = true;
						} else {
							sourceVertex = getOrCreateVertex(vertexKey.initWorld(), null, null);
						}
						getOrCreateEdge(sourceVertex, currentVm).addValues(node.getCount(), node.getTime());
						inRoot = true;
					}
					if(inRoot) {
						// add payload data as vertices
						for(PayloadEntry entry : node.getPayloads()) {
							TorrenexProbe type = TorrenexProbe.getByType(entry.getType());
							if(type != null && type.isShowInGraph()) {
								// Probe vertices are keyed by probe type and the interned
								// description id, so equal descriptions from different VMs share
								// one vertex.
								ContainerVertex vertex = getOrCreateVertex(vertexKey.initPayload(type, internId(entry.getDescription())), type.getVerboseGraphDescription(entry.getDescription()), null);
								vertex.incomingFromVm = true;
								getOrCreateEdge(currentVm, vertex).addValues(entry.getCount(), entry.getTime());
							}
						}
					}
					return true;
				}
				
				@Override
				public void postVisit(TransactionTree node) throws Exception {
				}
			});
			
			// Cleared so that a stray callback without onTreeStart cannot reuse the previous tree.
			currentTree = null;
		}
	}

	
	private Set<VM> findVmsInGroup(VM vm, TransactionCursor cursor) {
		if(vm != null) {
			Set<VM> targetVms;
			// A group node expands to its member VMs; any other VM forms a one-element set.
			if(vm.isGroupNode()) {
				targetVms = vmGrouper.getGroupVms(cursor, vm.getQualifiedIdentifier());
			} else {
				targetVms = Collections.singleton(vm);
			}
			return targetVms;
		} else {
			return null;
		}
	}
	
	/**
	 * Non-execution-site nodes and nodes without call-site info resolve to null.
	 */
	private VM findCallSiteVm(TransactionTree node) {
		if(node.isExecutionSite()) {
			SpanContext callSite = TransactionTree.getCallSite(node.getInfo());
			if(callSite != null) {
				return vmRegistry.getVmForCallSite(callSite);
			}
		}
		return null;
	}
	
	private class CallSiteVisitor implements TreeVisitor<TransactionTree> {
		/**
		 * Null means every call site that resolves to a VM is counted.
		 */
		private Set<VM> vms;
		Map<SpanContext, CallSiteCount> statsByCallSite = new HashMap<>();
		
		private CallSiteVisitor(VM vm, TransactionCursor cursor) {
			vms = findVmsInGroup(vm, cursor);
		}
		
		@Override
		public boolean preVisit(TransactionTree node) throws Exception {
			if(node.isExecutionSite()) {
				SpanContext callSite = TransactionTree.getCallSite(node.getInfo());
				if(callSite != null) {
					VM contextVm = vmRegistry.getVmForCallSite(callSite);
					if(contextVm != null && (vms == null || vms.contains(contextVm))) {
						// Repeated call sites across the tree accumulate count and time into one
						// entry.
						CallSiteCount count = statsByCallSite.computeIfAbsent(callSite, CallSiteCount::new);
						count.add(node.getCount(), node.getTime());
					}
				}
			}
			return true;
		}

		@Override
		public void postVisit(TransactionTree node) throws Exception {
		}
	}

	
	/**
	 * A group VM summarises all its member VMs, a single VM only itself, and null every VM. The
	 * collector's Percentage becomes the builders' hotspot limit and depth.
	 */
	private Percentage buildSummary(TransactionTree tree, ScopedCursor cursor, VM vm) {
		StatementFactory.TreeCollector collector = new StatementFactory.TreeCollector(tree);
		if(vm != null) {
			Set<VM> vms;
			if(vm.getType().isGroupNode()) {
				vms = vmGrouper.getGroupVms(cursor, vm.getQualifiedIdentifier());
			} else {
				vms = Collections.singleton(vm);
			}
			vmGrouper.collectTrees(vms, cursor, true, collector);
		} else {
			vmGrouper.collectAllTrees(cursor, true, collector);
		}
		return collector.getSummary();
	}
}
