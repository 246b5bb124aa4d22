package com.torrenex.agent.telemetry;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.agent.protocol.ProtocolVersion;
import com.torrenex.annotation.TelemetryFormat;

import java.io.DataInput;
import java.io.IOException;

public class AdditionalData {
	private int type;
	private String name;
	private long value;
	private TelemetryFormat format;

	/**
	 * Fields are read in the order AbstractTelemetry.write uses after its leading true flag: type, name,
	 * value, then under V2 a presence flag and the format.
	 */
	public AdditionalData(DataInput is, ConfigContext context) throws IOException {
		this.type = is.readInt();
		this.name = is.readUTF();
		this.value = is.readLong();
		// Because of short-circuit evaluation, no flag is read before V2 and the format stays
		// null.
		if (context.supports(ProtocolVersion.V2) && is.readBoolean()) {
			this.format = new AdditionalFormat(is, context);
		}
	}

	public int getType() {
		return this.type;
	}

	public String getName() {
		return this.name;
	}

	public long getValue() {
		return this.value;
	}

  public TelemetryFormat getFormat() {
    return this.format;
  }

  public String toString() {
		return "AdditionalData{type=" + this.type + ", name='" + this.name + '\'' + ", value=" + this.value + ", format=" + format + '}';
	}
}
