/*
 * Holds one graph snapshot: the container vertices keyed by id, the weighted edges between them,
 * and the transaction vertices that sit inside the containers.
 */
package com.torrenex.data.graph;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * The VMs, groups, probes and outside callers of a time window with the calls between them.
 */
public class TransactionGraph implements Serializable {
	/**
	 * Keyed by vertex id. All three collections are stored as passed, so later changes made by the
	 * caller show through the getters.
	 */
	private final Map<String, ContainerVertex> vertices;
	private final Set<ContainerEdge> edges;
	private final Set<TransactionVertex> transactionVertices;

	public TransactionGraph(Map<String, ContainerVertex> vertices, Set<ContainerEdge> edges, Set<TransactionVertex> transactionVertices) {
		this.vertices = vertices;
		this.edges = edges;
		this.transactionVertices = transactionVertices;
	}

	public Map<String, ContainerVertex> getVertices() {
		return vertices;
	}

	public Set<ContainerEdge> getEdges() {
		return edges;
	}

	public Set<TransactionVertex> getTransactionVertices() {
		return transactionVertices;
	}
}
