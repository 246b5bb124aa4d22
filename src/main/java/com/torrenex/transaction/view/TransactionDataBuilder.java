/*
 * Builds display trees from one captured TransactionTree: a merged copy of the tree, per-probe
 * hotspot trees with inverted backtraces, and a backtrace tree rooted at nodes that carry their
 * own time or count. Each builder walks the source with root.visit, tracking either a current
 * output node or a stack of ancestors that preVisit pushes and postVisit pops. All builders share
 * addBacktraceNode, which merges siblings through getOrCreateChild and turns remote nodes into
 * "Called from" nodes or drops them. It also records per-call-site counts in an identity map of
 * context data keyed by output node, and that map goes into every result.
 */
package com.torrenex.transaction.view;

import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.base.util.collections.primitive.Cache;
import com.torrenex.agent.base.util.collections.primitive.HashCache;
import com.torrenex.agent.config.VmType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.agent.tree.TreeNode.TreeVisitor;
import com.torrenex.agent.tree.node.NodeType;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.common.cursor.CallSiteCount;
import com.torrenex.common.cursor.ContextTransactionData;
import com.torrenex.common.cursor.ScopedCursor;
import com.torrenex.data.transactions.ProbeHotspots;
import com.torrenex.data.transactions.TransactionInfo;
import com.torrenex.data.transactions.TransactionTree;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.data.vmdata.VM;
import com.torrenex.sampling.store.StatementFactory;
import com.torrenex.storage.codec.Percentage;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

class TransactionDataBuilder {
	private final TransactionTree root;
	private final int hotspotDepth;
	private final int hotspotLimit;
	private final Cache<String> callSiteNames;
	private final ScopedCursor cursor;
	/**
	 * Passed unchanged into every TransactionTreeData and ProbeHotspots this builder returns.
	 */
	private final long[] extraValues;
	
	public TransactionDataBuilder(ScopedCursor cursor, TransactionTree root, long[] extraValues, Percentage percentage, VmRegistry vmRegistry) {
		this.cursor = cursor;
		this.root = root;
		this.extraValues = extraValues;
		// Without a percentage, both thresholds are zero.
		if(percentage != null) {
			this.hotspotLimit = percentage.getMinIntervalPercentage();
			this.hotspotDepth = percentage.getMaxIntervalPercentage();
		} else {
			this.hotspotLimit = 0;
			this.hotspotDepth = 0;
		}
		// Names are resolved only when both a percentage and a registry are given;
		// TransactionDataProvider passes a null registry, so its builders look names up in an
		// empty cache.
		if(percentage != null && vmRegistry != null) {
			this.callSiteNames = collectCallSiteNames(root, vmRegistry, cursor.isShortVmNames());
		} else {
			this.callSiteNames = new HashCache<>();
		}
	}

	/**
	 * Collects call site names from the current transaction tree keyed by call site id.
	 */
	private static Cache<String> collectCallSiteNames(TransactionTree root, VmRegistry vmRegistry, boolean shortName) {
		// Only execution-site nodes whose info yields a call site add an entry, and a later node
		// with the same call-site id overwrites the earlier name. Because allowPoolName is false
		// here, a pooled VM is named by its short name whatever shortName says.
		Cache<String> callSiteNames = new HashCache<>();
		root.visit(new TreeVisitor<TransactionTree>() {
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if(node.isExecutionSite()) {
					SpanContext callSite = TransactionTree.getCallSite(node.getInfo());
					if(callSite != null) {
						callSiteNames.put(callSite.getId(), describeVm(vmRegistry, callSite, false, shortName));
					}
				}
				// Returning true descends into every child, so call sites nested at any depth are
				// named.
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
			}
		});
		return callSiteNames;
	}

	/**
	 * Checks run in a fixed order: an unresolved VM gives "<unknown>", a pooled VM with pool names
	 * disallowed gives the short name, and only otherwise does shortName choose between the short
	 * name and the display hierarchy path.
	 */
	private static String describeVm(VmRegistry vmRegistry, SpanContext callSite, boolean allowPoolName, boolean shortName) {
		VM vm = vmRegistry.getVmForCallSite(callSite);
		if(vm == null) {
			return "<unknown>";
		} 
		if(!allowPoolName && vm.getType() == VmType.POOLED) {
			return StatementFactory.getShortName(vm);
		}
		if(!shortName) {
			return vm.getDisplayHierarchyPath();
		} else {
			return StatementFactory.getShortName(vm);
		}
	}

	/**
	 * Flattens the captured tree to a set of the non-remote transaction infos.
	 */
	public Set<TransactionInfo> collectTransactionInfos() {
		// Nodes without a name or type are skipped, as are remote types, so "Called from" entries
		// never appear in the set.
		Set<TransactionInfo> infos = new HashSet<>();
		root.visit(new TreeVisitor<TransactionTree>() {
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if(node.getName() != null && node.getTransactionType() != null && !node.getTransactionType().isRemote()) {
					infos.add(new TransactionInfo(node.getName(), node.getTransactionType()));
				}
				return true;
			}

			@Override
			public void postVisit(TransactionTree node) throws Exception {
			}
		});
		return infos;
	}

	public TransactionTreeData buildTransactionTree(boolean showCalledFrom, boolean shortPolicyType) {
		// Identity keys give every output node its own context entry even if two nodes compare
		// equal.
		Map<TransactionTree, ContextTransactionData> contextData = new IdentityHashMap<>();
		TransactionTree newRoot = new TransactionTree();
		// Re-initialised inside each addBacktraceNode call and passed to getOrCreateChild as the
		// lookup key.
		TransactionTree scratch = new TransactionTree();
		
		root.visit(new TreeVisitor<TransactionTree>() {
			// the node of the tree we're currently building
			TransactionTree current = newRoot;
			
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				// The source root is never copied, so its children become direct children of
				// newRoot.
				if(node != root) {
					// strip the root transaction
					TransactionTree newNode = addBacktraceNode(node, current, showCalledFrom, shortPolicyType, contextData, scratch, node.getCount(), node.getTime());
					// A null result leaves current at the parent, so the skipped node's children
					// and call sites merge into that parent.
					if(newNode != null) {
						current = newNode;
						// getOrCreateChild may return an existing sibling, so addData accumulates
						// the data of same-named nodes.
						current.addData(node);

					}
					current.addCallSites(node.getCallSites());
				}
				return true;
			}
			
			@Override
			public void postVisit(TransactionTree node) throws Exception {
				if(node != root) {
					// This must pair with the descent in preVisit; when showCalledFrom is set,
					// execution-site nodes leave current where it is.
					if(!showCalledFrom || !node.isExecutionSite()) {
						current = current.getParent();
					}
				}
			}
		});
		return new TransactionTreeData(contextData, cursor, extraValues, hotspotLimit, hotspotDepth, newRoot, false, shortPolicyType);
	}

	/**
	 * Fetches hotspot data based on filter and context properties.
	 * 
	 * @param type		the probe type id
	 * @param id		the probe id
	 * @return			the payload data for the selected probe
	 */
	public ProbeHotspots getFilteredHotspots(int type, String id, boolean showCalledFrom, boolean shortPolicyType) {
		// Only payloads whose description equals id are counted, and a null id matches only null
		// descriptions.
		return collectHotspots(type, true, id, showCalledFrom, shortPolicyType);
	}
	
	/**
	 * Builds a hotspot summary for the given probe type.
	 * 
	 * @return	a hotspot summary tree
	 */
	public ProbeHotspots getHotspots(int type, boolean showCalledFrom, boolean shortPolicyType) {
		return collectHotspots(type, false, null, showCalledFrom, shortPolicyType);

	}

	/**
	 * Builds a hotspot summary for the given probe type, optionally filtered by the probe id.
	 * 
	 * @return	a hotspot summary tree
	 */
	private ProbeHotspots collectHotspots(int type, boolean filter, String filterId, boolean showCalledFrom, boolean shortPolicyType) {
		// Payloads that are equal under PayloadEntry's equals share one PrimaryEntry, and the
		// first such payload becomes its key.
		Map<TransactionTree, ContextTransactionData> contextData = new IdentityHashMap<>();
		Map<PayloadEntry, ProbeHotspots.PrimaryEntry> hotspots = new HashMap<>();
		
		root.visit(new TreeVisitor<TransactionTree>() {
			// ArrayDeque.push adds at the front, so iteration runs from the current node up to the
			// oldest ancestor. For the path A→B→C with a payload on C, the backtrace reads
			// hotspot→C→B→A.
			Deque<TransactionTree> originalBacktrace = new ArrayDeque<TransactionTree>();
			// A single entry is re-initialised for each detail before addSecondary.
			ProbeHotspots.SecondaryEntry scratchEntry = new ProbeHotspots.SecondaryEntry();
			// we can re-use this since it is immediately added below
			TransactionTree scratch = new TransactionTree();
			
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if(node != root) {
					originalBacktrace.push(node);
					for(PayloadEntry data : node.getPayloads()) {
						// With filter set and filterId null, only payloads with a null description
						// match.
						if(data.getType() == type && (!filter || equalsNullSafe(data.getDescription(), filterId))) {
							long candidateCount = data.getCount();
							long candidateTime = data.getTime();
							
							ProbeHotspots.PrimaryEntry hotspot = hotspots.get(data);
							if(hotspot == null) {
								hotspot = new ProbeHotspots.PrimaryEntry(data);
								hotspots.put(data, hotspot);
							} else {
								hotspot.add(data);
							}
							
							if(data.getChildren() != null) {
								for(PayloadEntry detail : data.getChildren()) {
									hotspot.addSecondary(scratchEntry.init(detail));
								}
							}

							// replicate original tree backtrace on payload tree 
							TransactionTree backtrace = hotspot.getBacktraceTree();
							for(TransactionTree point : originalBacktrace) {
								// Every level of the backtrace gets the payload's count and time,
								// not the node's. When a remote point returns null, the deeper
								// points continue from the same backtrace node.
								TransactionTree node2 = addBacktraceNode(point, backtrace, showCalledFrom, shortPolicyType, contextData, scratch, candidateCount, candidateTime);
								if(node2 != null) {
									backtrace = node2;
									backtrace.addTime(candidateTime);
									backtrace.addCount(candidateCount);
								}
							}
						}
					}
				}
				return true;
			}
			
			@Override
			public void postVisit(TransactionTree node) throws Exception {
				if(node != root) {
					// Pops exactly once for each push in preVisit; the root is never pushed.
					originalBacktrace.pop();
				}
			}
		});
		return new ProbeHotspots(new ArrayList<>(hotspots.values()), type, contextData, cursor, extraValues, hotspotLimit, hotspotDepth, shortPolicyType);
	}

	private static boolean equalsNullSafe(String s1, String s2) {
		// Two nulls compare equal; one null and one non-null do not.
		if(s1 == null) {
			return s2 == null;
		}
		return s1.equals(s2);
	}

	/**
	 * Builds a backtrace node summary of the current tree with a given context.
	 * 
	 * @param showCalledFrom true if remote call nodes should be skipped instead of being added as "Called from" nodes
	 * 
	 * @return				the selected backtrace summary tree
	 */
	public TransactionTreeData buildBacktraceTree(boolean showCalledFrom, boolean shortPolicyType) {
		Map<TransactionTree, ContextTransactionData> contextData = new IdentityHashMap<>();
		TransactionTree newRoot = new TransactionTree();
		// Keeps one top-level output node per name and type, so every source occurrence of the
		// same transaction adds to that one entry.
		Map<TransactionInfo, TransactionTree> currentBacktraceByTransactionInfo = new HashMap<>();
		// Holds the ancestors of the node being visited, nearest first, excluding the node itself,
		// because it is pushed only after its own backtrace is copied.
		Deque<TransactionTree> backtrace = new ArrayDeque<TransactionTree>();
		
		root.visit(new TreeVisitor<TransactionTree>() {
			private TransactionTree scratch = new TransactionTree();
			
			@Override
			public boolean preVisit(TransactionTree node) throws Exception {
				if(node != root) {
					boolean bailout = false;
					// Execution-site nodes get no backtrace entry of their own but are still
					// pushed below, so their descendants see them as ancestors.
					if(node.isExecutionSite()) {
						bailout = true;
					}
					if(!bailout) {
						TransactionTree backtraceNode;
						long inherentTime = node.getInherentTime();
						// Call sites are copied onto the top-level node only when the cursor is a
						// ContextTransactionData.
						boolean showContext = cursor instanceof ContextTransactionData;
						long inherentCount = node.getCount();
						// A node with inherent time 5 and count 0 still gets an entry; a node with
						// both values zero is skipped but still becomes an ancestor for its
						// children.
						if(inherentCount > 0 || inherentTime > 0) {
							TransactionInfo info = new TransactionInfo(node.getName(), node.getTransactionType());
							backtraceNode = currentBacktraceByTransactionInfo.computeIfAbsent(info, x -> 
								newRoot.getOrCreateChild(new TransactionTree(x.getName(), x.getType(), NodeType.NORMAL.getTypeString())));
							backtraceNode.addTime(inherentTime);
							backtraceNode.addCount(inherentCount);
							if(showContext) {
								backtraceNode.addCallSites(node.getCallSites());
							}
							// copy the tree down to here
							TransactionTree backtraceCursor = backtraceNode;
							// The callers are copied under the entry from nearest to farthest, and
							// each level receives this node's inherent count and time.
							for(TransactionTree point : backtrace) {
								TransactionTree nextBacktrace = addBacktraceNode(point, backtraceCursor, showCalledFrom, shortPolicyType, contextData, scratch, 
									inherentCount, inherentTime);
								if(nextBacktrace != null) {
									backtraceCursor = nextBacktrace;
									backtraceCursor.addTime(inherentTime);
									backtraceCursor.addCount(inherentCount);
								}
							}
						}
					}
					// Pushed whether or not an entry was made, so the stack always mirrors the
					// traversal path.
					backtrace.push(node);
				}
				return true;
			}
			
			@Override
			public void postVisit(TransactionTree node) throws Exception {
				if(node != root) {
					backtrace.pop();
				}
			}
		});
		return new TransactionTreeData(contextData, cursor, extraValues, hotspotLimit, hotspotDepth, newRoot, true, shortPolicyType);
	}

	/**
	 * Adds the given node as a child of currentTree in the tree currently being built.
	 * 
	 * @param showCalledFrom 		true if remote call nodes should be skipped instead of being added as "Called from" nodes
	 * @return				the newly created node with this item as a parent, or null if the entire subtree should be skipped
	 */
	private TransactionTree addBacktraceNode(TransactionTree node, TransactionTree currentTree, boolean showCalledFrom, boolean shortPolicyType, 
		Map<TransactionTree, ContextTransactionData> contextData, TransactionTree scratch, long count, long time) {
		TransactionTree newNode;
		String name = node.getName();
		TransactionType transactionType = node.getTransactionType();
		SpanContext callSite = null;
		// With showCalledFrom, every remote node returns null so callers skip it. REMOTE_GROUP
		// keeps its name and type. Every other remote type becomes REMOTE_VM, named after its call
		// site or "Called from unknown VM" when the info has no call site.
		if(TransactionType.isRemote(transactionType)) {
			if(showCalledFrom) {
				return null;
			}
			if(transactionType != TransactionType.REMOTE_GROUP) {
				transactionType = TransactionType.REMOTE_VM;
				callSite = TransactionTree.getCallSite(node.getInfo());
				if(callSite == null) {
					name = "Called from unknown VM";
				} else {
					name = "Called from " + callSiteNames.get(callSite.getId());
				}
			}
		}
		// With shortPolicyType, every node gets the NORMAL type string, so nodes differing only in
		// policy type merge into one child.
		newNode = currentTree.getOrCreateChild(scratch.init(0, name, transactionType, shortPolicyType ? NodeType.NORMAL.getTypeString() : node.getPolicyTypeString()));
		if(callSite != null) {
			// Context is recorded only when a call site was found. Counts for the same call site
			// under the same output node accumulate the count and time the caller passed in: the
			// node's own values, a payload's, or inherent ones.
			ContextTransactionData nodeContext = contextData.computeIfAbsent(newNode, x -> new ContextTransactionData(cursor, new HashMap<>(), ScopedCursor.CursorMode.MISSING));
			CallSiteCount entry = nodeContext.getCallSiteCounts().get(callSite);
			if(entry == null) {
				entry = new CallSiteCount(callSite);
				nodeContext.getCallSiteCounts().put(callSite, entry);
			}
			entry.add(count, time);
		}
		return newNode;
	}

}
