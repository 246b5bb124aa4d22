package com.torrenex.agent.tree;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolAware;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.sampling.SamplingTreeNode;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a tree whose children are kept unique by equality: getOrCreateChild returns the child
 * equal to the given key, or adds a new child made from the key by createChildInt. In the stream
 * form a node writes the count of its children and then each child.
 * <p>
 * The children map is declared with the key type of the sampled call trees, which iterate it
 * directly; other subclasses go through the methods here.
 */
public abstract class TreeNode implements Comparable, ProtocolAware, java.io.Serializable {
	private TreeNode parent;
	protected Map<SamplingTreeNode, SamplingTreeNode> children;

	protected TreeNode() {
	}

	protected TreeNode(TreeNode parent) {
		this.parent = parent;
	}

	public TreeNode getParent() {
		return parent;
	}

	public void setParent(TreeNode parent) {
		this.parent = parent;
	}

	public int getChildCount() {
		return children == null ? 0 : children.size();
	}

	/**
	 * The children in insertion order; the collection is live and allows removal.
	 */
	protected Collection<TreeNode> childNodes() {
		if (children == null) {
			return Collections.emptyList();
		}
		return ((Map<TreeNode, TreeNode>) (Map) children).values();
	}

	protected Iterator<TreeNode> childIterator() {
		return childNodes().iterator();
	}

	/**
	 * The child equal to the key, null if there is none.
	 */
	public <T extends TreeNode> T getChild(T key) {
		return children == null ? null : (T) ((Map) children).get(key);
	}

	public <T extends TreeNode> T getOrCreateChild(T key) {
		if (children == null) {
			children = new LinkedHashMap();
		}
		T child = (T) ((Map) children).get(key);
		if (child == null) {
			child = (T) createChildInt(key);
			child.setParent(this);
			((Map) children).put(child, child);
		}
		return child;
	}

	/**
	 * Adds a child as it is (replacing an equal one).
	 */
	public void add(TreeNode child) {
		if (children == null) {
			children = new LinkedHashMap();
		}
		child.setParent(this);
		((Map) children).put(child, child);
	}

	protected abstract TreeNode createChildInt(TreeNode of);

	public void removeChildren() {
		children = null;
	}

	/**
	 * Visits this node and its descendants depth-first. preVisit returning false skips the node's
	 * children; postVisit is called for every node that preVisit was called for. Checked
	 * exceptions of the visitor are rethrown as RuntimeException.
	 */
	public void visit(TreeVisitor visitor) {
		try {
			visitInt(visitor);
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private void visitInt(TreeVisitor visitor) throws Exception {
		if (visitor.preVisit(this) && children != null) {
			// a copy, so the visitor may add children to this tree while it is visited
			for (TreeNode child : new ArrayList<TreeNode>(childNodes())) {
				child.visitInt(visitor);
			}
		}
		visitor.postVisit(this);
	}

	/**
	 * Reads the children: their count, then each child (made by createChildInt(null) and read by
	 * itself).
	 */
	@Override
	public void read(ConfigContext context, DataInputStream is) throws IOException {
		int count = is.readInt();
		children = null;
		for (int i = 0; i < count; i++) {
			TreeNode child = createChildInt(null);
			child.read(context, is);
			add(child);
		}
	}

	/**
	 * Writes the children: their count, then each child.
	 */
	@Override
	public void write(ConfigContext context, DataOutputStream os) throws IOException {
		os.writeInt(getChildCount());
		for (TreeNode child : childNodes()) {
			child.write(context, os);
		}
	}

	/**
	 * Writes the node as having no children.
	 */
	protected void writeNoChildren(DataOutputStream os) throws IOException {
		os.writeInt(0);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	public interface TreeVisitor<T extends TreeNode> {
		boolean preVisit(T node) throws Exception;

		void postVisit(T node) throws Exception;
	}

	public interface Visitor<T extends TreeNode> extends TreeVisitor<T> {
	}
}
