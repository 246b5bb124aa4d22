package com.torrenex.agent.telemetry;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.annotation.TelemetryFormat;

import java.io.DataInput;
import java.io.IOException;
import java.lang.annotation.Annotation;

/**
 * The format of a custom telemetry as read from the stream: unit code, scale, stacked and group
 * average, in the order CustomTelemetry.writeFormat writes them.
 */
class AdditionalFormat implements TelemetryFormat {
	private final Unit unit;
	private final int scale;
	private final boolean stacked;
	private final boolean groupAverage;

	AdditionalFormat(DataInput is, ConfigContext context) throws IOException {
		unit = FormatUtil.unitOf(is.readByte());
		scale = is.readInt();
		stacked = is.readBoolean();
		groupAverage = is.readBoolean();
	}

	@Override
	public Unit value() {
		return unit;
	}

	@Override
	public int scale() {
		return scale;
	}

	@Override
	public boolean stacked() {
		return stacked;
	}

	@Override
	public boolean groupAverage() {
		return groupAverage;
	}

	@Override
	public Class<? extends Annotation> annotationType() {
		return TelemetryFormat.class;
	}

	@Override
	public String toString() {
		return "TelemetryFormat{" + unit + ", scale=" + scale + ", stacked=" + stacked + ", groupAverage=" + groupAverage + '}';
	}
}
