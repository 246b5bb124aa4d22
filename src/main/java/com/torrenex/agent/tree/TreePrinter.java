package com.torrenex.agent.tree;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Prints a tree as indented text, one node a line, with the additional lines of a node below it.
 * Without a target it prints into a buffer of its own, returned by toString.
 */
public class TreePrinter implements TreeNode.TreeVisitor<TreeNode> {
	private final Appendable target;
	private int depth;

	public TreePrinter(Appendable target) {
		this.target = target == null ? new StringBuilder() : target;
	}

	@Override
	public boolean preVisit(TreeNode node) throws Exception {
		indent(depth);
		appendInfo(target, node);
		target.append('\n');
		for (Object line : getAdditionalLines(node)) {
			indent(depth + 1);
			target.append(String.valueOf(line)).append('\n');
		}
		depth++;
		return true;
	}

	@Override
	public void postVisit(TreeNode node) throws Exception {
		depth--;
	}

	private void indent(int n) throws IOException {
		for (int i = 0; i < n; i++) {
			target.append("  ");
		}
	}

	protected void appendInfo(Appendable app, TreeNode node) throws IOException {
		app.append(String.valueOf(node));
	}

	protected List getAdditionalLines(TreeNode node) {
		return Collections.emptyList();
	}

	@Override
	public String toString() {
		return target.toString();
	}
}
