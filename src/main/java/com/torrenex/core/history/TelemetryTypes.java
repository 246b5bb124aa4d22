package com.torrenex.core.history;

import com.torrenex.data.vmdata.PersistentTelemetryIdentifier;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.TelemetryType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The telemetry types the server has seen, by identifier. A built-in telemetry is named after its
 * Telemetry constant, any other after its identifier (the sub id, or the main id without one).
 */
public class TelemetryTypes {
	private final Map<TelemetryIdentifier, TelemetryType> types = new ConcurrentHashMap<TelemetryIdentifier, TelemetryType>();

	public TelemetryType getType(TelemetryIdentifier id) {
		return types.computeIfAbsent(new TelemetryIdentifier(id.getMainId(), id.getSubId()), key -> {
			String name = key.getSubId() == null || key.getSubId().isEmpty() ? key.getMainId() : key.getSubId();
			for (Telemetry telemetry : Telemetry.values()) {
				if (telemetry.getMainId().equals(key.getMainId()) && (key.getSubId() == null || key.getSubId().isEmpty())) {
					name = telemetry.toString();
				}
			}
			return new TelemetryType(new PersistentTelemetryIdentifier(key.getMainId(), key.getSubId()), name);
		});
	}

	public List<TelemetryType> getTypes() {
		return new ArrayList<TelemetryType>(types.values());
	}
}
