package com.torrenex.agent.tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A node of a tree whose children are kept unique by equality: getOrCreateChild returns the child
 * equal to the given key, or adds a new child made from the key by createChildInt.
 */
public abstract class TreeNode {
	private TreeNode parent;
	protected Map children;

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
		return ((Map<TreeNode, TreeNode>) children).values();
	}

	public TreeNode getOrCreateChild(TreeNode key) {
		if (children == null) {
			children = new LinkedHashMap();
		}
		TreeNode child = (TreeNode) children.get(key);
		if (child == null) {
			child = createChildInt(key);
			child.setParent(this);
			children.put(child, child);
		}
		return child;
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

	protected Iterator<TreeNode> childIterator() {
		return childNodes().iterator();
	}

	public interface TreeVisitor<T extends TreeNode> {
		boolean preVisit(T node) throws Exception;

		void postVisit(T node) throws Exception;
	}

	public interface Visitor<T extends TreeNode> extends TreeVisitor<T> {
	}
}
