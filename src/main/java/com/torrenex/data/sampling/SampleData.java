/*
 * Holds one stored sample: its call tree, the payloads recorded with it, and an optional
 * transaction detail that stays null until set.
 */
package com.torrenex.data.sampling;

import com.torrenex.agent.payload.VmPayloadEntry;
import com.torrenex.agent.sampling.SamplingTreeNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * One stored sample: its call tree, the payloads recorded with it and the transaction's detail.
 */
public class SampleData implements Serializable {
	private final SamplingTreeNode tree;
	private final Collection<VmPayloadEntry> payloads;
	private String transactionDetail;

	public SampleData() {
		// Starts with an empty tree and an empty ArrayList that can be filled in place. The tree
		// and the payload collection themselves cannot be replaced later.
		this(new SamplingTreeNode(), new ArrayList<>());
	}

	public SampleData(SamplingTreeNode tree, Collection<VmPayloadEntry> payloads) {
		this.tree = tree;
		this.payloads = payloads;
	}

	public SamplingTreeNode getTree() {
		return tree;
	}

	public Collection<VmPayloadEntry> getPayloads() {
		return payloads;
	}

	public String getTransactionDetail() {
		return transactionDetail;
	}

	public void setTransactionDetail(String transactionDetail) {
		this.transactionDetail = transactionDetail;
	}
}
