package com.torrenex.agent.base.control;

import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.snapshot.ProbeReader;

import java.io.IOException;

/**
 * One enabled probe as ProbeControl.writeProbes describes it: its name, its payload id and its
 * metadata, if it has any. The list's leading flag is read by the caller.
 */
public class ValueSource {
	private String name;
	private int payloadId;
	private ProbeReader metaData;

	public ValueSource() {
	}

	public void read(DataReader in, int version) throws IOException {
		name = in.readUTF();
		payloadId = in.readInt();
		if (in.readBoolean()) {
			metaData = new ProbeReader();
			metaData.read(in, name, version);
		}
	}

	public String getName() {
		return name;
	}

	public int getPayloadId() {
		return payloadId;
	}

	/**
	 * @return the probe's metadata, null if it has none
	 */
	public ProbeReader getMetaData() {
		return metaData;
	}

	@Override
	public String toString() {
		return "ValueSource{name='" + name + "', payloadId=" + payloadId + '}';
	}
}
