package com.torrenex.agent.message;

import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.snapshot.SampleEntry;
import com.torrenex.agent.callee.TorrenexProbeCallee;
import com.torrenex.agent.payload.TelemetryProbe;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.telemetry.AdditionalData;
import com.torrenex.agent.telemetry.CustomTelemetries;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The current values of the program's custom telemetries and of the probes' telemetry lines, which
 * the agent sends on its own as TELEMETRY_DATA. Stream form: that of CustomTelemetries.write, then
 * per probe line true, the probe's name, the line ("group/name") and its value, ended by false.
 */
public class TelemetryResult extends Response {
	private List<AdditionalData> values = Collections.emptyList();
	private final List<ProbeValue> probeValues = new ArrayList<ProbeValue>();

	public List<AdditionalData> getValues() {
		return values;
	}

	public List<ProbeValue> getProbeValues() {
		return probeValues;
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		CustomTelemetries.getInstance().write(config, dos);
		ProbeContext[] contexts = TorrenexProbeCallee.getProbeContexts();
		if (contexts != null) {
			for (ProbeContext context : contexts) {
				ProbeReader reader = context.getMetaData();
				if (context.getRecorder() instanceof TelemetryProbe && reader != null && reader.hasTelemetry()) {
					// the values since the previous read; a line without a value (no statement for an
					// average) is left out
					long[] lineValues = new long[reader.getEntryCount()];
					((TelemetryProbe) context.getRecorder()).fillTelemetry(lineValues);
					for (SampleEntry entry : reader.getSampleEntries()) {
						if (entry.getIndex() > -1 && lineValues[entry.getIndex()] != Long.MIN_VALUE) {
							dos.writeBoolean(true);
							dos.writeUTF(context.getName());
							dos.writeUTF(reader.getName() + "/" + entry.getName());
							dos.writeLong(lineValues[entry.getIndex()]);
						}
					}
				}
			}
		}
		dos.writeBoolean(false);
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		values = CustomTelemetries.read(dis, config);
		while (dis.readBoolean()) {
			probeValues.add(new ProbeValue(dis.readUTF(), dis.readUTF(), dis.readLong()));
		}
	}

	/**
	 * One telemetry line of a probe (named as its probe context) with its value.
	 */
	public static class ProbeValue {
		private final String probeName;
		private final String line;
		private final long value;

		ProbeValue(String probeName, String line, long value) {
			this.probeName = probeName;
			this.line = line;
			this.value = value;
		}

		public String getProbeName() {
			return probeName;
		}

		public String getLine() {
			return line;
		}

		public long getValue() {
			return value;
		}
	}
}
