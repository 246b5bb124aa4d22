/*
 * Per-probe pair of recording flags, both true by default, that round-trips as two booleans on the
 * protocol stream and compares by value. The one-argument constructor sets only record, so
 * sampleRecord stays true whichever constructor runs.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolSerializable;
import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.protocol.ProtocolVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ProbeConfig implements ProtocolSerializable, Serializable {
	private boolean record = true;
	private boolean sampleRecord = true;

	public ProbeConfig() {
		// Delegates with record = true, so a default config has both flags on.
		this(true);
	}

	public ProbeConfig(boolean record) {
		this.record = record;
	}

	public boolean isSampleRecord() {
		return sampleRecord;
	}

	public void setSampleRecord(boolean sampleRecord) {
		this.sampleRecord = sampleRecord;
	}

	public boolean isRecord() {
		return record;
	}

	public void setRecord(boolean record) {
		this.record = record;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		ProbeConfig that = (ProbeConfig) obj;
		// Equal only when both flags match; a record mismatch returns false without checking
		// sampleRecord.
		return record != that.record ? false : sampleRecord == that.sampleRecord;
	}

	@Override
	public int hashCode() {
		// Treats the flags as two digits in base 31, e.g. record true and sampleRecord false give
		// 31 * 1 + 0 = 31; the only possible results are 0, 1, 31 and 32.
		int result = record ? 1 : 0;
		result = 31 * result + (sampleRecord ? 1 : 0);
		return result;
	}

	@Override
	public void read(ProtocolContext context, DataInputStream dis) throws IOException {
		// Order must match write exactly: record first, then sampleRecord.
		record = dis.readBoolean();
		sampleRecord = dis.readBoolean();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream dos) throws IOException {
		dos.writeBoolean(record);
		dos.writeBoolean(sampleRecord);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	@Override
	public String toString() {
		return "ProbeConfig{" + "record=" + record + ", sampleRecord=" + sampleRecord + '}';
	}
}
