/*
 * Tree builder callback that returns the tree held in the source's state whatever the id and
 * region, and keeps each added node's time in that state for the inherited node handling.
 */
package com.torrenex.sampling.store;

import com.torrenex.data.transactions.TransactionTree;

class SampleTreeDelegate extends StatementFactory.TreeBuilderCallback {

    final TreeSource source;

    SampleTreeDelegate(TreeSource source) {
        super();
        this.source = source;
    }

    @Override
    public TransactionTree getTree(long v, byte region) {
        return source.state.tree;
    }

    @Override
    public void addNode(long time, byte type, long name, long count)
        throws Exception {
        // time is recorded in state.time before the node is added.
        source.state.time = time;
        super.addNode(time, type, name, count);
    }
}
