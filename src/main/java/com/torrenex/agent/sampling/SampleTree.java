/*
 * Builds one call tree of sampled time for a traced operation by folding stack samples into a tree
 * of SamplingTreeNode paths from the outermost frame inward. The sampler thread calls addStack
 * with each new stack. While a snapshot from captureStack is set, time goes to that fixed captured
 * path. Otherwise time goes to the frames the stack shares with the previous one, cut down by the
 * SamplingFilter frame rules. Payload keys are interned per tree through resolveKey, and markBelow
 * tags trees that collected no real frames before they are handed off.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.base.control.ProbeControl.Ticket;
import com.torrenex.agent.base.snapshot.SpanContext;
import com.torrenex.agent.payload.PayloadEntry;
import com.torrenex.agent.sampling.SamplerThread.FrameFilter;

import java.util.HashMap;
import java.util.Map;

public class SampleTree {
	private SpanContext root;
	private long startTime;
	private long lastTime;
	/**
	 * Stack from the previous addStack call; only the frames it shares with the next stack receive
	 * time.
	 */
	private StackTraceElement[] lastStack;
	/**
	 * Volatile because captureStack and clearSnapshot can run on another thread than the sampler
	 * thread that reads it in addStack.
	 */
	private volatile StackSnapshot snapshot;
	private SamplingTreeNode tree = new SamplingTreeNode();
	/**
	 * Created lazily by resolveKey, so getClassKeys returns null until the first key is resolved.
	 */
	private Map<PayloadEntry, PayloadEntry> classKeys;
	private Object context;

	public SampleTree(long now, SpanContext dtInfo, Object context) {
		startTime = now;
		lastTime = now;
		this.root = dtInfo;
		this.context = context;
	}

	/**
	 * Seeds the tree with a ".policy_detection" node that holds started - now of time, for example
	 * 3000 when now is 1000 and started is 4000. No span context is set, so getSpanContext returns
	 * null.
	 */
	public SampleTree(long now, long started, Object context, SamplingTreeNode root) {
		startTime = now;
		lastTime = started;
		this.context = context;
		tree.getOrCreateChild(root.withCallSite(".policy_detection", "", 0)).addTime(started - now);
	}

	public SpanContext getSpanContext() {
		return root;
	}

	public void clearSnapshot() {
		snapshot = null;
	}

	/**
	 * Returns lastTime, which only the constructors assign, so callers get a fixed reference time.
	 * The first call with no previous stack and no snapshot credits nothing and only stores the
	 * stack.
	 */
	public long addStack(SamplingFilter filter, StackTraceElement[] stack, long units, SamplingTreeNode encoded) {
		if (units > 0) {
			// truncate to whole microseconds
			long duration = units / 1000 * 1000;
			StackSnapshot localSnapshot = snapshot;
			if (localSnapshot != null) {
				// A captured snapshot takes precedence: all sampled time goes to its cached leaf,
				// and the live stack is ignored.
				localSnapshot.buildTree(filter, tree, encoded).addTime(duration);
			} else if (lastStack != null && stack != null) {
				int len = Math.min(lastStack.length, stack.length);
				SamplingTreeNode current = tree;
				FrameFilter lastFilter = FrameFilter.UNFILTERED;
				int line = -1;
				int size=0;
				int i = 0;
				// walk the outermost frames that are identical to the previous stack
				for (; i < len && size<SamplingTreeNode.MAX_SAMPLING_DEPTH; i++) {
					StackTraceElement last = lastStack[lastStack.length - 1 - i];
					StackTraceElement element = stack[stack.length - 1 - i];
					// A frame matches only on equal line, method and class. Methods starting with
					// "__ejt_" end the shared prefix.
					if(last.getLineNumber()==element.getLineNumber() && last.getMethodName().equals(element.getMethodName()) && last.getClassName().equals(element.getClassName()) && !last.getMethodName().startsWith("__ejt_")) {
						FrameFilter frame = filter.classify(last.getClassName());
						// IGNORE frames are skipped. A run of COMPACT frames keeps only its first
						// frame, the one right after an UNFILTERED frame.
						if (frame == FrameFilter.UNFILTERED || (frame == FrameFilter.COMPACT && lastFilter == FrameFilter.UNFILTERED)) {
							// The line passed is the previous kept frame's line, so each node
							// records the call site in its caller. It is -1 for the outermost node
							// and for nodes under a compacted frame.
							current = current.getOrCreateChild(encoded.withCallSite(last.getClassName(), last.getMethodName(), line));
							size++;
							line = frame == FrameFilter.UNFILTERED ? last.getLineNumber() : -1;
						}
						lastFilter = frame;
					} else {
						break;
					}
				}
				// No frame was kept, either because the stacks differ at the outermost frame or
				// because every shared frame was filtered, so the time is parked under
				// ".filtered".
				if (current==tree) {
					current=current.getOrCreateChild(encoded.withCallSite(".filtered", "", 0));
				}
				current.addTime(duration);
			}
		}
		lastStack = stack;
		return lastTime;
	}

	public long getStartTime() {
		return startTime;
	}

	public SamplingTreeNode getTree() {
		return tree;
	}
	
	public Map<PayloadEntry, PayloadEntry> getClassKeys() {
		return classKeys;
	}

	public Object getContext() {
		return context;
	}

	@Override
	public String toString() {
		SamplingTreeNode.SamplingTreePrinter printer = new SamplingTreeNode.SamplingTreePrinter(null);
		tree.visit(printer);
		return root + ": " + printer.toString();
	}

	/**
	 * Keeps the current thread's frames from the first frame matching the slash-separated class
	 * name and method, through to the outermost frame. If nothing matches or the ticket is null,
	 * the existing snapshot stays as it is.
	 */
	public void captureStack(Ticket streamInfo, String className, String methodSignature) {
		className = className.replace('/', '.');
		StackTraceElement frames[] = Thread.currentThread().getStackTrace();
		StackTraceElement filtered[] = null;
		int filteredCnt = 0;
		for (int i = 0; i < frames.length; i++) {
			StackTraceElement frame = frames[i];
			if (filtered==null && frame.getClassName().equals(className) && frame.getMethodName().equals(methodSignature)) {
				filtered=new StackTraceElement[frames.length-i];
			}
			if (filtered!=null) {
				filtered[filteredCnt++]=frame;
			}
		}
		if (streamInfo!=null && filtered!=null) {
			snapshot = new StackSnapshot(streamInfo,filtered);
		}
	}

	public PayloadEntry resolveKey(PayloadEntry entry) {
		return resolveKey(entry, true);
	}

	/**
	 * Interns entries: the first entry equal to a given one is stored, as a copy unless copy is
	 * false, and later equal entries are merged into it. Either way the stored instance is
	 * returned.
	 */
	public PayloadEntry resolveKey(PayloadEntry entry, boolean copy) {
		if (classKeys == null) {
			classKeys = new HashMap<>();
		}
		PayloadEntry key = classKeys.get(entry);
		if (key == null) {
			key = copy ? entry.copy() : entry;
			classKeys.put(key, key);
		} else {
			key.merge(entry);
		}
		return key;
	}

	/**
	 * Adds a ".below" marker when the tree is empty or holds only the ".policy_detection" seed.
	 * The argument is not used.
	 */
	public void markBelow(long now) {
		if (tree.getChildCount() == 0 || (tree.getChildCount() == 1 && tree.getChild(new SamplingTreeNode(null, ".policy_detection", "", 0)) != null)) {
			tree.getOrCreateChild(new SamplingTreeNode(null, ".below", "", 0));
		}
	}

	private static class StackSnapshot {
		Ticket sourceInfo;
		private StackTraceElement[] elements;
		private SamplingTreeNode cachedTree;

		private StackSnapshot(Ticket streamInfo, StackTraceElement[] elements) {
			this.sourceInfo=streamInfo;
			this.elements = elements;
		}

		/**
		 * Builds the path once with the same frame rules as addStack, records the ticket timestamp
		 * as a single sample on the leaf, and returns that cached leaf on later calls, even if
		 * those pass a different tree.
		 */
		public SamplingTreeNode buildTree(SamplingFilter filter, SamplingTreeNode tree, SamplingTreeNode surrogate) {
			if (cachedTree==null) {
				cachedTree = tree;
				FrameFilter lastFilter = FrameFilter.UNFILTERED;
				int line=-1;
				for (int i=elements.length-1; i>=0; i--) {
					StackTraceElement element = elements[i];
					FrameFilter frame = filter.classify(element.getClassName());
					if (frame == FrameFilter.UNFILTERED || (frame == FrameFilter.COMPACT && lastFilter == FrameFilter.UNFILTERED)) {
						cachedTree = cachedTree.getOrCreateChild(surrogate.withCallSite(element.getClassName(), element.getMethodName(), line));
						line = frame == FrameFilter.UNFILTERED ? element.getLineNumber() : -1;
					}
					lastFilter = frame;
				}
				cachedTree.addSample(sourceInfo.getTimestamp());
			}
			return cachedTree;
		}
	}
}
