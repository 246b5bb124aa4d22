package com.torrenex.data.sampling;

import com.torrenex.agent.config.transactions.PolicyEventType;
import com.torrenex.agent.config.transactions.TransactionType;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;

/**
 * A position in the samples of one transaction, policy and VM: the id and start time of one stored
 * sample. Without a position, or at id -1, no data is available.
 */
public class SampleCursorImpl implements SampleCursor, Serializable {
	private final String transactionName;
	private final TransactionType transactionType;
	private final PolicyEventType policyEventType;
	private final VM vm;
	private Position position;
	private boolean dataAvailable = true;

	public SampleCursorImpl(String transactionName, TransactionType transactionType, PolicyEventType policyEventType, VM vm) {
		this.transactionName = transactionName;
		this.transactionType = transactionType;
		this.policyEventType = policyEventType;
		this.vm = vm;
	}

	public SampleCursorImpl(SampleCursorImpl other) {
		this(other.transactionName, other.transactionType, other.policyEventType, other.vm);
	}

	public boolean isDataAvailable() {
		return dataAvailable && position != null && position.getId() != -1;
	}

	/**
	 * Marks the cursor unavailable when it points at no sample, and returns it.
	 */
	public SampleCursorImpl checkUnavailable() {
		if (position == null || position.getId() == -1) {
			dataAvailable = false;
		}
		return this;
	}

	public long getTime() {
		return position == null ? 0 : position.getTime();
	}

	public Position getPosition() {
		return position;
	}

	public void setPosition(Position position) {
		this.position = position;
	}

	public String getTransactionName() {
		return transactionName;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public PolicyEventType getPolicyEventType() {
		return policyEventType;
	}

	public VM getVm() {
		return vm;
	}

	public static class Position implements Serializable {
		private long id;
		private long time;

		public Position(long id, long time) {
			this.id = id;
			this.time = time;
		}

		public long getId() {
			return id;
		}

		public void setId(long id) {
			this.id = id;
		}

		public long getTime() {
			return time;
		}

		public void setTime(long time) {
			this.time = time;
		}
	}
}
