/*
 * Fixed set of built-in probes. Each carries a probe name, a negative numeric type, a display
 * label, a string id, a one-character graph key, a telemetry id and an optional graph description.
 * Lookups by type and by graph char go through two registries filled once in a static block.
 * Lookups by name, id and telemetry id scan values() and return null when nothing matches. read
 * and write do nothing, so no field of a constant is sent on the stream.
 */
package com.torrenex.agent.config.recording;

import com.torrenex.agent.protocol.ProtocolSerializable;
import com.torrenex.agent.protocol.ProtocolContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public enum TorrenexProbe implements ProtocolSerializable {
	
	JDBC("builtin.JdbcProbe", -1, "JDBC", "jdbc", 'a', "db","JDBC"),
	PERSISTENCE("builtin.PersistenceProbe", -14, "JPA/Hibernate", "jpaHibernate", 'b', "pe", null),
	MONGO_DB("builtin.MongoDbProbe", -35, "Mongo DB", "mongodb", 'e', "mo","MongoDB"),
	CASSANDRA("builtin.CassandraProbe", -36, "Cassandra", "cassandra", 'f', "ca","Cassandra"),
	HBASE("builtin.HbaseProbe", -37, "HBase", "hbase", 'g', "hb","HBase"),
	;
	
	public static final String TELEMETRY_MAIN_ID_PREFIX = "p";

	/**
	 * Linear scan against the stored ids, which are "p" plus the constructor suffix, e.g. "pdb"
	 * finds JDBC; null input finds nothing and returns null.
	 */
	public static TorrenexProbe getByTelemetryMainId(String telemetryMainId) {
		for (TorrenexProbe probe : TorrenexProbe.values()) {
			if (probe.getTelemetryMainId().equals(telemetryMainId)) {
				return probe;
			}
		}
		return null;
	}


	/**
	 * Enum constants are built before the static fields, and these two fields initialize before
	 * the static block below, so both registries exist when the block fills them.
	 */
	private static IntKeyedRegistry<TorrenexProbe> graphCharToProbe = new HashObjectMap<TorrenexProbe>();
	private static IntKeyedRegistry<TorrenexProbe> typeToProbe = new HashObjectMap<TorrenexProbe>();
	
	static {
		// Runs once at class initialization, keying every constant by its type and by its graph
		// char.
		for (TorrenexProbe loopProbe : TorrenexProbe.values()) {
			typeToProbe.put(loopProbe.getProbeType(), loopProbe);
			graphCharToProbe.put(loopProbe.getGraphChar(), loopProbe);
		}
	}

	public static TorrenexProbe getByType(int type) {
		// Registry lookup instead of a scan, e.g. -35 gives MONGO_DB.
		return typeToProbe.get(type);
	}
	
	public static TorrenexProbe getByGraphChar(char c) {
		// The char is used as the registry key, e.g. 'f' gives CASSANDRA.
		return graphCharToProbe.get(c);
	}

	/**
	 * Matches valueOf for known names, but returns null instead of throwing for unknown or null
	 * names.
	 */
	public static TorrenexProbe getByName(String name) {
		for (TorrenexProbe samplingProbe : TorrenexProbe.values()) {
			if (samplingProbe.name().equals(name)) {
				return samplingProbe;
			}
		}
		return null;
	}
	
	/**
	 * Matches the lower-camel id, e.g. "jpaHibernate" gives PERSISTENCE.
	 */
	public static TorrenexProbe getById(String id) {
		for (TorrenexProbe samplingProbe : TorrenexProbe.values()) {
			if (samplingProbe.getId().equals(id)) {
				return samplingProbe;
			}
		}
		return null;
	}
	
	private final String probeName;
	private final int probeType;
	private final String verbose;
	private final String id;
	private char graphChar;
	private String telemetryMainId;
	private final String graphDefaultDescription;

	TorrenexProbe(String probeName, int probeType, String verbose, String id, char graphChar, String telemetryMainIdSuffix, String graphDefaultDescription) {
		this.probeName = probeName;
		this.probeType = probeType;
		this.verbose = verbose;
		this.id = id;
		this.graphChar = graphChar;
		// The prefix is joined here, so the stored telemetry id for HBASE is "phb".
		telemetryMainId = TELEMETRY_MAIN_ID_PREFIX + telemetryMainIdSuffix;
		this.graphDefaultDescription = graphDefaultDescription;
	}
	
	/**
	 * PERSISTENCE is the only constant constructed with a null description, so it is the only one
	 * for which this returns false.
	 */
	public boolean isShowInGraph() {
		return graphDefaultDescription != null;
	}
	
	public char getGraphChar() {
		return graphChar;
	}
	
	public String getTelemetryMainId() {
		return telemetryMainId;
	}
	
	public String getProbeName() {
		return probeName;
	}
	
	public int getProbeType() {
		return probeType;
	}
	
	public String getVerbose() {
		return verbose;
	}
	
	public String getId() {
		return id;
	}


	@Override
	public void read(ProtocolContext context, DataInputStream dos) throws IOException {
	}

	@Override
	public void write(ProtocolContext context, DataOutputStream dos) throws IOException {
	}

	@Override
	public ProtocolVersion getProtocolRequirement() {
		return ProtocolVersion.V1;
	}

	/**
	 * Builds a new ProbeConfig on each call, with both flags true, so probes never share one
	 * config instance.
	 */
	public ProbeConfig createProbeRecordingOptions() {
		return new ProbeConfig();
	}

	public String getVerboseGraphDescription(String speciesGraphDescription) {
		// A supplied description wins. With null it falls back to the constant's default, which is
		// itself null for PERSISTENCE.
		return speciesGraphDescription == null ? graphDefaultDescription : speciesGraphDescription;
	}

}
