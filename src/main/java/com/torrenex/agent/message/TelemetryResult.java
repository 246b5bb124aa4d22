package com.torrenex.agent.message;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.telemetry.AdditionalData;
import com.torrenex.agent.telemetry.CustomTelemetries;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * The current values of the program's custom telemetries, which the agent sends on its own as
 * TELEMETRY_DATA. Stream form: that of CustomTelemetries.write.
 */
public class TelemetryResult extends Response2 {
	private List<AdditionalData> values = Collections.emptyList();

	public List<AdditionalData> getValues() {
		return values;
	}

	@Override
	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		CustomTelemetries.getInstance().write(config, dos);
	}

	@Override
	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		values = CustomTelemetries.read(dis, config);
	}
}
