/*
 * Accumulates a call count and a summed duration for one end-user transaction and sends both as
 * two longs. Each recordDuration call adds one call and its nanoseconds. merge and addValues add
 * totals that were computed elsewhere, and reset zeroes both fields. read and write both use the
 * order count then duration, so that order must stay the same on each side.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolAware;
import com.torrenex.agent.protocol.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Contains values for an end-user transaction.
 * 
 */
public class EndUserTransactionResult implements ProtocolAware {

	protected long count;

	protected long duration;

	/**
	 * Example: calls with 3000 and then 5000 leave count at 2 and duration at 8000.
	 */
	public void recordDuration(long durationNs) {
		count++;
		duration += durationNs;
	}

	public void reset() {
		this.count = 0;
		this.duration = 0L;
	}

	public long getCount() {
		return count;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Adds the count and duration of {@code deltaProbeEndUserTransaction} to this instance.
	 * 
	 * @param deltaProbeEndUserTransaction containing the deltas
	 */
	public void merge(EndUserTransactionResult deltaProbeEndUserTransaction) {
		// The argument must be non-null. Its totals are added to these fields and do not replace
		// them.
		this.count += deltaProbeEndUserTransaction.count;
		this.duration += deltaProbeEndUserTransaction.duration;
	}

	public void addValues(long count, long duration) {
		this.count += count;
		this.duration += duration;
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		// The order must match write: count first, then duration.
		this.count = dis.readLong();
		this.duration = dis.readLong();
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		dos.writeLong(count);
		dos.writeLong(duration);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	@Override
	public String toString() {
		return "AgentEndUserTransaction{" + "count=" + count + ", duration=" + duration + '}';
	}

}
