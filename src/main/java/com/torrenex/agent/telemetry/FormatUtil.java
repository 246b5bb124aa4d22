package com.torrenex.agent.telemetry;

import com.torrenex.annotation.Metric;
import com.torrenex.annotation.TelemetryFormat;

/**
 * Names and formats of custom telemetries.
 */
class FormatUtil {
	/** The format of a metric that names none. */
	static final TelemetryFormat NO_FORMAT = defaultFormat();

	/**
	 * The name of a telemetry line: the telemetry's name, and the line's name after a slash if it
	 * has one.
	 */
	static String combine(String prefix, String base) {
		if (base == null || base.isEmpty()) {
			return prefix;
		}
		return prefix + "/" + base;
	}

	/**
	 * Whether a format says nothing beyond the default one.
	 */
	static boolean isNoFormat(TelemetryFormat format, TelemetryFormat noFormat) {
		return format == null || (format.value() == noFormat.value() && format.scale() == noFormat.scale()
				&& format.stacked() == noFormat.stacked() && format.groupAverage() == noFormat.groupAverage());
	}

	/**
	 * The code of a unit in the stream form.
	 */
	static int formatCode(TelemetryFormat.Unit unit) {
		return unit == null ? 0 : unit.ordinal();
	}

	static TelemetryFormat.Unit unitOf(int code) {
		TelemetryFormat.Unit[] units = TelemetryFormat.Unit.values();
		return code >= 0 && code < units.length ? units[code] : TelemetryFormat.Unit.PLAIN;
	}

	@Metric("")
	private static void defaultHolder() {
	}

	private static TelemetryFormat defaultFormat() {
		try {
			return FormatUtil.class.getDeclaredMethod("defaultHolder").getAnnotation(Metric.class).format();
		} catch (NoSuchMethodException e) {
			throw new IllegalStateException(e);
		}
	}
}
