/*
 * Declares the queries of the transaction graph view: the graph for a cursor, and tree or
 * transaction data for one vertex, for its group, or for a source and a target vertex taken
 * together. Every query is scoped by the cursor it is given. When nothing else binds the
 * interface, Guice creates TransactionDataProvider for it.
 */
package com.torrenex.server.api;

import com.google.inject.ImplementedBy;
import com.torrenex.data.graph.ContainerVertex;
import com.torrenex.data.graph.TransactionGraph;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionData;
import com.torrenex.data.transactions.TransactionTreeData;
import com.torrenex.transaction.view.TransactionDataProvider;

/**
 * The cross-VM transaction graph of a cursor's window and the trees behind its vertices and edges.
 */
@ImplementedBy(TransactionDataProvider.class)
public interface TransactionDataSource {
	TransactionGraph buildGraph(TransactionCursor cursor);

	TransactionTreeData getTransactionTree(TransactionCursor cursor, ContainerVertex vertex);

	TransactionData getTransactions(TransactionCursor cursor, ContainerVertex vertex);

	TransactionTreeData getGroupTree(TransactionCursor cursor, ContainerVertex vertex);

	TransactionData getTransactionsBetween(TransactionCursor cursor, ContainerVertex sourceVertex, ContainerVertex targetVertex);

	TransactionTreeData getTreeBetween(TransactionCursor cursor, ContainerVertex sourceVertex, ContainerVertex targetVertex);
}
