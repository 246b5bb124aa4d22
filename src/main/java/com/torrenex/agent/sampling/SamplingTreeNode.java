/*
 * Keeps a call tree of sampled stack frames, where each node holds a class name, method name, line
 * number, accumulated time and optional call-site samples. `read` and `write` serialize a whole
 * subtree, sharing one string table through context attributes for the duration of the top-level
 * call. `aggregate` turns the caller-to-callee tree into a tree rooted at methods with their own
 * time, with caller paths below. Node identity is class, method and line, so nodes can serve as
 * keys in the children map.
 */
package com.torrenex.agent.sampling;

import com.torrenex.agent.Config;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;
import com.torrenex.agent.base.util.DepthCounter;
import com.torrenex.agent.tree.TreeNode;
import com.torrenex.agent.tree.TreePrinter;
import com.torrenex.agent.util.collection.primitive.EmptySamples;
import com.torrenex.agent.util.collection.primitive.SampleList;
import com.torrenex.agent.util.collection.primitive.Samples;
import com.torrenex.agent.util.Comparisons;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class SamplingTreeNode extends TreeNode {
  /**
   * Read from configuration with a default of 1000; `write` stops emitting children once the depth
   * passes this value plus 10.
   */
  static final int MAX_SAMPLING_DEPTH = Config.getInt("maxSamplingDepth", 1000);
  public static final String POLICY_DETECTION_SUFFIX = ".policy_detection";
  public static final String FILTERED_SUFFIX = ".filtered";
  public static final String BELOW_SUFFIX = ".below";
  public static final String REMOTE_VM_SUFFIX = ".remote_vm";
  private String className;
  private String methodName;
  private int lineNumber;
  private long totalTime;
  private SampleList callSites;
  private static final String SAMPLING_TREE_DEPTH_KEY = "samplingTreeDepth";

  public SamplingTreeNode() {
  }

  /**
   * The parent is passed to `TreeNode`; the name fields may be null, which marks a root for
   * printing and the string table.
   */
  public SamplingTreeNode(SamplingTreeNode parent, String className, String methodName, int lineNumber) {
    super(parent);
    this.className = className;
    this.methodName = methodName;
    this.lineNumber = lineNumber;
  }

  /**
   * Both ids are written in base 36, for example thread 35 and method 36 give "z:10".
   */
  public static String encodeIdPair(long threadId, long methodId) {
    return Long.toString(threadId, 36) + ":" + Long.toString(methodId, 36);
  }

  /**
   * Mutates and returns this node, so one instance can be refilled as a lookup key without
   * allocating.
   */
  public SamplingTreeNode withCallSite(String className, String methodName, int lineNumber) {
    this.className = className;
    this.methodName = methodName;
    this.lineNumber = lineNumber;
    return this;
  }

  public static String encodeNameWithId(String name, long id) {
    // Base 36 as well, for example ("foo", 36) gives "foo:10".
    return name + ':' + Long.toString(id, 36);
  }

  /**
   * Recurses through every ancestor, so a value added at a leaf is counted in the total of each
   * node on the path to the root.
   */
  public void addTimeUpward(long value) {
    addTime(value);
    if (getParent() != null) {
      ((SamplingTreeNode)getParent()).addTimeUpward(value);
    }
  }

  /**
   * Copies only the call-site fields of the template, so the new child starts with zero time and
   * no call sites.
   */
  protected SamplingTreeNode createChild(SamplingTreeNode of) {
    if (of == null) {
      return new SamplingTreeNode(this, null, null, 0);
    }
    return new SamplingTreeNode(this, of.getClassName(), of.getMethodName(), of.getLineNumber());
  }

  @Override
  public void read(ConfigContext context, DataInputStream is) throws IOException {
    // Only the outermost call finds no table in the context; it reads the table from the stream
    // and owns it, and any reads made while it is set reuse it.
    boolean top = context.getAttribute("payloadLookupMap") == null;
    if (top) {
      context.setAttribute("payloadLookupMap", readStringTable(is));
    }
    try {
      IntKeyedRegistry<String> lookupMap = (IntKeyedRegistry<String>)context.getAttribute("payloadLookupMap");
      // Names are stored as ids into the table; `write` emits id 0 for a null name.
      this.className = lookupMap.get(is.readInt());
      this.methodName = lookupMap.get(is.readInt());
      this.lineNumber = is.readInt();
      this.totalTime = is.readLong();
      int callSiteCount = is.readInt();
      // A count of zero leaves `callSites` null, matching lazy creation in `addSample`.
      if (callSiteCount > 0) {
        this.callSites = new SampleList();
        for (int i = 0; i < callSiteCount; i++) {
          this.callSites.add(is.readLong());
        }
      }
      super.read(context, is);
    }
    finally {
      // Clearing in `finally` means a failed read does not leave a stale table for the next
      // top-level read.
      if (top) {
        context.setAttribute("payloadLookupMap", null);
      }
    }
  }

  @Override
  public void write(ConfigContext context, DataOutputStream os) throws IOException {
    // The outermost call builds the id table from the whole subtree and starts a depth counter at
    // 0, so the top node is written at depth 1.
    boolean top = context.getAttribute("payloadLookupMap") == null;
    if (top) {
      context.setAttribute("payloadLookupMap", writeStringTable(os));
      context.setAttribute("samplingTreeDepth", new DepthCounter(0));
    }
    try {
      Map<String, Integer> payloadLookupMap = (Map)context.getAttribute("payloadLookupMap");
      os.writeInt(this.className == null ? 0 : payloadLookupMap.get(this.className));
      os.writeInt(this.methodName == null ? 0 : payloadLookupMap.get(this.methodName));
      os.writeInt(this.lineNumber);
      os.writeLong(this.totalTime);
      Samples cs = getCallSites();
      int callSiteCount = cs.size();
      os.writeInt(callSiteCount);
      for (int i = 0; i < callSiteCount; i++) {
        os.writeLong(cs.get(i));
      }
      DepthCounter depthCounter = (DepthCounter)context.getAttribute("samplingTreeDepth");
      // The counter is shared through the context, so it tracks nesting across the recursive
      // writes. With the default limit, a node at depth 1011 is written with no children.
      depthCounter.depth += 1;
      // subtrees beyond the depth limit are written without children
      if (depthCounter.depth > MAX_SAMPLING_DEPTH + 10) {
        writeNoChildren(os);
      }
      else {
        super.write(context, os);
      }
      depthCounter.depth -= 1;
    }
    finally {
      if (top) {
        context.setAttribute("samplingTreeDepth", null);
        context.setAttribute("payloadLookupMap", null);
      }
    }
  }

  /**
   * Assigns ids from 1 in pre-order, first occurrence wins, and class and method names share one
   * id space, so the same string used as both gets one id. The map is returned for `write` to look
   * up ids.
   */
  private Map<String, Integer> writeStringTable(DataOutputStream os) throws IOException {
    final Map<String, Integer> ids = new HashMap<String, Integer>();
    visit(new TreeVisitor() {
      int nextId = 1;

      public boolean preVisit(TreeNode node) throws Exception {
        return assignIds((SamplingTreeNode)node);
      }

      public boolean assignIds(SamplingTreeNode node) {
        if ((node.getClassName() != null) && (!ids.containsKey(node.getClassName()))) {
          ids.put(node.getClassName(), Integer.valueOf(this.nextId++));
        }
        if ((node.getMethodName() != null) && (!ids.containsKey(node.getMethodName()))) {
          ids.put(node.getMethodName(), Integer.valueOf(this.nextId++));
        }
        return true;
      }

      public void postVisit(TreeNode node) throws Exception {
        finishNode((SamplingTreeNode)node);
      }

      public void finishNode(SamplingTreeNode node) {
      }
    });
    os.writeInt(ids.size());
    for (Map.Entry<String, Integer> entry : ids.entrySet()) {
      os.writeInt(entry.getValue().intValue());
      // `writeUTF` rejects strings longer than 65535 encoded bytes, and 10000 chars encode to at
      // most 30000 bytes. The map key stays the full string, so id lookups still match.
      if (entry.getKey().length() > 10000) {
        os.writeUTF(entry.getKey().substring(0, 10000));
      }
      else {
        os.writeUTF(entry.getKey());
      }
    }
    return ids;
  }

  /**
   * Mirrors the layout of `writeStringTable`: a count, then id and string pairs.
   */
  private IntKeyedRegistry<String> readStringTable(DataInputStream is) throws IOException {
    IntKeyedRegistry<String> table = new HashObjectMap<>();
    int size = is.readInt();
    for (int i = 0; i < size; i++) {
      table.put(is.readInt(), is.readUTF());
    }
    return table;
  }

  public Samples getCallSites() {
    // A node without samples returns the shared empty instance instead of null.
    return this.callSites == null ? EmptySamples.INSTANCE : this.callSites;
  }

  public ProtocolVersion getProtocolRequirement() {
    return ProtocolVersion.V1;
  }

  void addSample(long value) {
    if (this.callSites == null) {
      this.callSites = new SampleList();
    }
    this.callSites.add(value);
  }

  public String getClassName() {
    return this.className;
  }

  public String getMethodName() {
    return this.methodName;
  }

  public int getLineNumber() {
    return this.lineNumber;
  }

  public long getTotalTime() {
    return this.totalTime;
  }

  public void addTime(long time) {
    this.totalTime += time;
  }

  /**
   * Time, call sites and children are ignored, so two nodes for the same frame compare equal;
   * `hashCode` uses the same three fields.
   */
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof SamplingTreeNode)) {
      return false;
    }
    SamplingTreeNode that = (SamplingTreeNode)other;
    if (this.lineNumber != that.lineNumber) {
      return false;
    }
    if (this.className != null ? !this.className.equals(that.className) : that.className != null) {
      return false;
    }
    if (this.methodName != null ? !this.methodName.equals(that.methodName) : that.methodName != null) {
      return false;
    }
    return true;
  }

  public int hashCode() {
    int result = this.className != null ? this.className.hashCode() : 0;
    result = 31 * result + (this.methodName != null ? this.methodName.hashCode() : 0);
    result = 31 * result + this.lineNumber;
    return result;
  }

  /**
   * Moves the other node's children under this one, setting each child's parent to this node. A
   * child equal to an existing one takes its map entry.
   */
  public void mergeChildren(SamplingTreeNode node) {
    if (node.children == null) {
      return;
    }
    if (this.children == null) {
      this.children = new HashMap();
    }
    for (SamplingTreeNode child : node.children.keySet()) {
      child.setParent(this);
      this.children.put(child, child);
    }
  }

  public void setTotalTime(long totalTime) {
    this.totalTime = totalTime;
  }

  /**
   * Total minus the children's totals, for example 100 minus a child of 60 gives 40. The result
   * can be zero or negative.
   */
  public long getSelfTime() {
    long self = this.totalTime;
    if (this.children != null) {
      for (SamplingTreeNode child : this.children.keySet()) {
        self -= child.getTotalTime();
      }
    }
    return self;
  }

  public SamplingTreeNode aggregate() {
    final AggregatedRoot root = new AggregatedRoot();
    final Map<SamplingTreeNode, SamplingTreeNode> nodes = new HashMap();
    final Deque<SamplingTreeNode> stack = new ArrayDeque();
    visit(new TreeVisitor() {
      // One reusable key object is refilled with `withCallSite` for every lookup; matching in
      // `nodes` relies on `equals` over the three fields.
      private SamplingTreeNode key = new SamplingTreeNode();

      public boolean preVisit(TreeNode node) throws Exception {
        return visitNode((SamplingTreeNode)node);
      }

      public boolean visitNode(SamplingTreeNode node) {
        if (node != SamplingTreeNode.this) {
          long selfTime = node.getSelfTime();
          // Nodes with no class, a class starting with '.', or no self time add nothing, but are
          // still pushed. That keeps the pop in `finishNode` balanced, and they still appear as
          // ancestors in later paths.
          if ((node.getClassName() == null) || (node.getClassName().startsWith(".")) || (selfTime <= 0L)) {
            stack.push(node);
            return true;
          }
          SamplingTreeNode nodeOfClass = nodes.get(this.key.withCallSite(node.getClassName(), node.getMethodName(), -1));
          if (nodeOfClass == null) {
            nodeOfClass = root.getOrCreateChild(this.key);
            nodes.put(nodeOfClass, nodeOfClass);
          }
          nodeOfClass.addTime(selfTime);
          int lineNumber = node.getLineNumber();
          SamplingTreeNode nodeToAdd = nodeOfClass;
          // `ArrayDeque` iterates from the most recently pushed, so the nearest caller comes
          // first. Each entry gets the line number of the node one step deeper.
          for (SamplingTreeNode m : stack) {
            nodeToAdd = nodeToAdd.getOrCreateChild(this.key.withCallSite(m.getClassName(), m.getMethodName(), lineNumber));
            nodeToAdd.addTime(selfTime);
            lineNumber = m.getLineNumber();
          }
          stack.push(node);
        }
        return true;
      }

      public void postVisit(TreeNode node) throws Exception {
        finishNode((SamplingTreeNode)node);
      }

      public void finishNode(SamplingTreeNode node) {
        // The starting node is never pushed, so it must not pop.
        if (node != SamplingTreeNode.this) {
          stack.pop();
        }
      }
    });
    return root;
  }

  public int compareNodes(@NotNull SamplingTreeNode o) {
    int comp = Comparisons.compare(this.className, o.className);
    if (comp == 0) {
      comp = Comparisons.compare(this.methodName, o.methodName);
      if (comp == 0) {
        // Class, then method, then line, so nodes sort by frame identity.
        comp = this.lineNumber - o.lineNumber;
      }
    }
    return comp;
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    visit(new SamplingTreePrinter(b));
    return b.toString();
  }

  protected TreeNode createChildInt(TreeNode of) {
    return createChild((SamplingTreeNode)of);
  }

  public int compareTo(@NotNull Object o) {
    return compareNodes((SamplingTreeNode)o);
  }
  public static class SamplingTreePrinter extends TreePrinter {
    public SamplingTreePrinter(Appendable target) {
      super(target);
    }

    protected List<String> callSiteLines(SamplingTreeNode node) {
      if (node.getCallSites().size() > 0) {
        return Collections.singletonList("call sites: " + node.getCallSites());
      }
      return super.getAdditionalLines(node);
    }

    protected void appendNodeLabel(Appendable app, SamplingTreeNode node) throws IOException {
      if (node.getClassName() == null) {
        app.append("root: ");
      }
      else {
        app.append(node.getClassName()).append(".").append(node.getMethodName()).append(" (").append(String.valueOf(node.getLineNumber())).append("): ");
      }
      // Total time divided by one million and labelled ms, for example 2500000 prints as "2 ms".
      app.append(String.valueOf(node.getTotalTime() / 1000L / 1000L)).append(" ms");
    }

    protected void appendInfo(Appendable app, TreeNode node) throws IOException {
      appendNodeLabel(app, (SamplingTreeNode)node);
    }

    protected List getAdditionalLines(TreeNode node) {
      return callSiteLines((SamplingTreeNode)node);
    }
  }
  /**
   * The private constructor means only `aggregate` creates this root; its class name stays null,
   * so it prints as "root: ".
   */
  public static class AggregatedRoot extends SamplingTreeNode {
    private AggregatedRoot() {
    }

    protected TreeNode createChildInt(TreeNode of) {
      return createChild((SamplingTreeNode)of);
    }

    public int compareTo(@NotNull Object o) {
      return compareNodes((SamplingTreeNode)o);
    }
  }
}
