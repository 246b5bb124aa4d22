package com.torrenex.shared.result;

import com.torrenex.data.transactions.TransactionTree;

/**
 * A transaction tree of a cursor's window: call tree, hot spots or overdue transactions.
 */
public class TransactionTreeResult extends ApiResult {

    public enum TreeKind {
        CALL_TREE, HOT_SPOTS, OVERDUE
    }

    private final TreeKind kind;
    private final TransactionTree tree;

    public TransactionTreeResult(TreeKind kind, TransactionTree tree) {
        this.kind = kind;
        this.tree = tree;
    }

    public TreeKind getKind() {
        return kind;
    }

    public TransactionTree getTree() {
        return tree;
    }
}
