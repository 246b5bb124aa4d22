/*
 * Carries probe metadata as ValueSource objects keyed by their names. write sends a version int,
 * then the probe contexts from TorrenexProbeCallee through ProbeControl.writeProbes. read takes
 * the version first, then reads entries while a leading boolean is true, and hands that version to
 * each ValueSource.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.ValueSource;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class ProbeMetaDataResult extends Response {

	private Map<String, ValueSource> metaDataMap = new HashMap<String, ValueSource>();

	/**
	 * @return map of probe meta data. This map is owned by the result object.
	 */
	public Map<String, ValueSource> getMetaDataMap() {
		return metaDataMap;
	}

	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		int version = dis.readInt();
		// Each entry is preceded by true, and reading stops at the first false. An entry with a
		// name already in the map replaces the earlier one.
		while (dis.readBoolean() == true) {
			ValueSource ps = new ValueSource();
			ps.read(new DataReader(dis), version);
			metaDataMap.put(ps.getName(), ps);
		}
	}

	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		// The reading side passes this int to ValueSource.read as the format version.
		dos.writeInt(59);
		ProbeControl.writeProbes(TorrenexProbeCallee.getProbeContexts(), dos);
	}

	@Override public String toString() {
		return "ProbeMetaDataResult{" +
			"metaDataMap=" + metaDataMap +
			'}';
	}
}
