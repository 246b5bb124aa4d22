/*
 * Holds recording settings: one ProbeConfig per TorrenexProbe, a heap-recording switch with its
 * hour count, the retransformation type and a JDBC statement flag. The constructor fills the probe
 * map through TorrenexProbe.createProbeRecordingOptions, so a new instance starts with a default
 * config for every probe. Setters pass old and new values to firePropertyChange. read and write
 * handle the fields in one fixed order that both must keep.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolSerializable;
import com.torrenex.agent.protocol.StreamUtil;
import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.config.base.BeanAccessor;
import com.torrenex.agent.config.base.OptionalXmlBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.EnumMap;

public class RecordingOptions extends OptionalXmlBean implements ProtocolSerializable {

	public static final String PROPERTY_RETRANSFORMATION_TYPE = "retransformationType";
	public static final String PROPERTY_PROBE_CONFIGS = "probeConfigs";
	public static final String PROPERTY_JDBC_RESOLVE_STATEMENTS = "jdbcResolveStatements";
	public static final String PROPERTY_RECORD_HEAP = "recordHeap";
	public static final String PROPERTY_HEAP_HOURS = "heapHours";

	/**
	 * Every TorrenexProbe has an entry once the constructor has run.
	 */
	private EnumMap<TorrenexProbe, ProbeConfig> probeConfigs = new EnumMap<TorrenexProbe, ProbeConfig>(TorrenexProbe.class);
	/**
	 * Off by default, and read and written as the last field of the stream.
	 */
	private boolean jdbcResolveStatements = false;

	private boolean recordHeap = true;
	/**
	 * Defaults to 24. The setter has no range check, so zero or negative values are stored as
	 * given.
	 */
	private int heapHours = 24;
	private RetransformationType retransformationType = RetransformationType.ALWAYS;

	public RecordingOptions() {
		resetProbeConfigs();
	}

	public RetransformationType getRetransformationType() {
		return retransformationType;
	}

	@BeanAccessor
	public void setRetransformationType(RetransformationType retransformationType) {
		RetransformationType o = this.retransformationType;
		this.retransformationType = retransformationType;
		firePropertyChange(PROPERTY_RETRANSFORMATION_TYPE, o, retransformationType);
	}

	public boolean isRecordHeap() {
		return recordHeap;
	}

	@BeanAccessor
	public void setRecordHeap(boolean recordHeap) {
		boolean o = this.recordHeap;
		this.recordHeap = recordHeap;
		firePropertyChange(PROPERTY_RECORD_HEAP, o, recordHeap);
	}

	public int getHeapHours() {
		return heapHours;
	}

	@BeanAccessor
	public void setHeapHours(int heapHours) {
		int o = this.heapHours;
		this.heapHours = heapHours;
		firePropertyChange(PROPERTY_HEAP_HOURS, o, heapHours);
	}

	/**
	 * Returns the live map rather than a copy, so changes made through it fire no property change.
	 */
	public EnumMap<TorrenexProbe, ProbeConfig> getProbeConfigs() {
		return probeConfigs;
	}

	public void setProbeConfigs(EnumMap<TorrenexProbe, ProbeConfig> probeConfigs) {
		EnumMap<TorrenexProbe, ProbeConfig> o = this.probeConfigs;
		this.probeConfigs = probeConfigs;
		// Listeners receive the previous map instance as the old value; a later resetProbeConfigs
		// writes into the new map.
		firePropertyChange(PROPERTY_PROBE_CONFIGS, o, probeConfigs);
	}

	public boolean isJdbcResolveStatements() {
		return jdbcResolveStatements;
	}

	public void setJdbcResolveStatements(boolean jdbcResolveStatements) {
		boolean o = this.jdbcResolveStatements;
		this.jdbcResolveStatements = jdbcResolveStatements;
		firePropertyChange(PROPERTY_JDBC_RESOLVE_STATEMENTS, o, jdbcResolveStatements);
	}

	@Override
	public void read(ProtocolContext context, DataInputStream dis) throws IOException {
		// Reads into the current map object instead of assigning a new one, so no
		// PROPERTY_PROBE_CONFIGS change is fired. The order of the fields below must match write.
		StreamUtil.readMap(context, dis, probeConfigs);
		recordHeap = dis.readBoolean();
		heapHours = dis.readInt();
		// valueOf takes the constant name that write stored and throws IllegalArgumentException on
		// an unknown name.
		retransformationType = RetransformationType.valueOf(dis.readUTF());

		// Like the other assignments in read, this bypasses the setter, so listeners hear nothing
		// about values loaded from the stream.
		jdbcResolveStatements = dis.readBoolean();
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream dos) throws IOException {
		StreamUtil.writeMap(context, dos, probeConfigs);
		dos.writeBoolean(recordHeap);
		dos.writeInt(heapHours);
		dos.writeUTF(retransformationType.name());

		dos.writeBoolean(jdbcResolveStatements);
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	/**
	 * Puts a fresh default ProbeConfig under every probe, overwriting existing entries, so
	 * afterwards each probe maps to a config with record and sampleRecord both true.
	 */
	public void resetProbeConfigs() {
		for (TorrenexProbe allProbe : TorrenexProbe.values()) {
			probeConfigs.put(allProbe, allProbe.createProbeRecordingOptions());
		}
	}
}
