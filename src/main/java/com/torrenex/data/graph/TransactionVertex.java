/*
 * Identifies a transaction or call site inside a container vertex. Instances are filled through
 * the chained init and compared on all three fields. So one name used both as a call site and as a
 * transaction gives two distinct vertices.
 */
package com.torrenex.data.graph;

import java.io.Serializable;
import java.util.Objects;

/**
 * A transaction (or call site) inside a container vertex.
 */
public class TransactionVertex implements Serializable {
	private ContainerVertex containerVertex;
	private String transactionName;
	private boolean callSite;

	public TransactionVertex init(ContainerVertex containerVertex, String transactionName, boolean callSite) {
		this.containerVertex = containerVertex;
		this.transactionName = transactionName;
		this.callSite = callSite;
		return this;
	}

	public ContainerVertex getContainerVertex() {
		return containerVertex;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public boolean isCallSite() {
		return callSite;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TransactionVertex)) {
			return false;
		}
		TransactionVertex that = (TransactionVertex) o;
		// Container equality goes through ContainerVertex.equals, which compares ids only, so
		// vertices built separately with equal ids still match.
		return callSite == that.callSite && Objects.equals(containerVertex, that.containerVertex) && Objects.equals(transactionName, that.transactionName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(containerVertex, transactionName, callSite);
	}
}
