package com.torrenex.common.cursor;

import com.torrenex.common.util.CursorDirection;
import com.torrenex.data.transactions.TransactionCursor;
import com.torrenex.data.transactions.TransactionDataType;
import com.torrenex.data.transactions.TransactionTreeInterval;
import com.torrenex.data.vmdata.VM;

import java.io.Serializable;

/**
 * A transaction cursor: the window [startTime, startTime + interval extent) of one VM or group and
 * data type, whether stored data exists there, and whether it follows the latest data.
 */
public class ScopedCursor implements TransactionCursor, Serializable {
	private TransactionDataType checkType;
	private VM vm;
	private boolean groupNode;
	private TransactionTreeInterval interval;
	private long startTime;
	private CursorAvailability availability = CursorAvailability.TRUE;
	private boolean latest;
	private CursorDirection direction = CursorDirection.CURRENT;

	public ScopedCursor() {
	}

	protected ScopedCursor(ScopedCursor other) {
		this.checkType = other.checkType;
		this.vm = other.vm;
		this.groupNode = other.groupNode;
		this.interval = other.interval;
		this.startTime = other.startTime;
		this.availability = other.availability;
		this.latest = other.latest;
		this.direction = other.direction;
	}

	public ScopedCursor copy() {
		return new ScopedCursor(this);
	}

	/**
	 * Records the direction of the step that led from the given cursor to this one.
	 */
	public ScopedCursor withDirection(CursorDirection direction, ScopedCursor from) {
		this.direction = direction;
		return this;
	}

	public CursorDirection getDirection() {
		return direction;
	}

	public TransactionDataType getCheckType() {
		return checkType;
	}

	public void setCheckType(TransactionDataType checkType) {
		this.checkType = checkType;
	}

	@Override
	public VM getVm() {
		return vm;
	}

	public void setVm(VM vm) {
		this.vm = vm;
	}

	public boolean isGroupNode() {
		return groupNode;
	}

	public void setGroupNode(boolean groupNode) {
		this.groupNode = groupNode;
	}

	@Override
	public TransactionTreeInterval getInterval() {
		return interval;
	}

	public void setInterval(TransactionTreeInterval interval) {
		this.interval = interval;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public CursorAvailability getAvailability() {
		return availability;
	}

	public void setAvailability(CursorAvailability availability) {
		this.availability = availability;
	}

	public boolean isLatest() {
		return latest;
	}

	public void setLatest(boolean latest) {
		this.latest = latest;
	}

	public FilterType getFilterType() {
		return FilterType.NONE;
	}

	public CursorMode getMode() {
		return CursorMode.SINGLE;
	}

	public boolean isShortVmNames() {
		return false;
	}

	@Override
	public String toString() {
		return "ScopedCursor{" + checkType + ", vm=" + vm + ", " + interval + ", start=" + startTime + ", " + availability + (latest ? ", latest" : "") + "}";
	}

	/**
	 * SINGLE reads the cursor's own VM; the other modes put each VM's data under a node of its own,
	 * MISSING for call sites (with the calls without transaction) and GROUP named by group.
	 */
	public enum CursorMode {
		SINGLE, MISSING, GROUP;

		public boolean isPerVm() {
			return this != SINGLE;
		}
	}
}
