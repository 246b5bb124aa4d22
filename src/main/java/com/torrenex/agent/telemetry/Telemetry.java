package com.torrenex.agent.telemetry;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.base.util.logging.MetricCategory;
import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The telemetry of the agent as a whole.
 */
public class Telemetry {
	private static final Telemetry instance = new Telemetry();

	public static Telemetry getInstance() {
		return instance;
	}

	/**
	 * Reads the custom telemetries a last time, before the agent stops, and writes their values
	 * to the agent log (verbosity 1) in their stream form's order.
	 */
	public void flush() {
		try {
			ConfigContext context = new ConfigContext(ProtocolConstants.CURRENT_VERSION);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			CustomTelemetries.getInstance().write(context, new DataOutputStream(bytes));
			for (AdditionalData data : CustomTelemetries.read(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), context)) {
				AgentLog.log(MetricCategory.COMMON, 1, false, "telemetry %s %d\n", data.getName(), data.getValue());
			}
		} catch (IOException e) {
			AgentLog.logError(e);
		}
	}
}
