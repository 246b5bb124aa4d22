package com.torrenex.server.metrics;

import com.google.common.reflect.ClassPath;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.annotation.Metric;
import com.torrenex.data.vmdata.Telemetry;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.server.history.LiveHistory;
import com.torrenex.server.vm.VmRegistry;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * The server's own telemetry: the static no-argument {@link Metric} methods of the server's
 * classes, read once per sample interval into the live history of the root group. A metric is
 * recorded as a custom telemetry under its name, or "name/line" for one line of it.
 */
@Singleton
public class ServerMetrics {
	private static final String PACKAGE = "com.torrenex";
	private static final String AGENT_PACKAGE = "com.torrenex.agent.";

	@Inject
	private LiveHistory liveHistory;

	@Inject
	private VmRegistry vmRegistry;

	private final List<Method> methods = new ArrayList<Method>();
	private final List<TelemetryIdentifier> identifiers = new ArrayList<TelemetryIdentifier>();

	/**
	 * Finds the metrics and starts sampling them with the live history.
	 */
	public synchronized void start() {
		if (methods.isEmpty()) {
			try {
				for (ClassPath.ClassInfo info : ClassPath.from(ServerMetrics.class.getClassLoader()).getTopLevelClassesRecursive(PACKAGE)) {
					if (!info.getName().startsWith(AGENT_PACKAGE)) {
						register(info.getName());
					}
				}
			} catch (IOException e) {
				VmRegistry.INTERNAL_LOGGER.error("could not look for the server's metrics", e);
			}
			liveHistory.addSampler(this::sample);
		}
		liveHistory.start();
	}

	private void register(String className) {
		Method[] declared;
		try {
			declared = Class.forName(className, false, ServerMetrics.class.getClassLoader()).getDeclaredMethods();
		} catch (Throwable t) {
			return; // a class that names classes that are not there
		}
		for (Method method : declared) {
			Metric metric = method.getAnnotation(Metric.class);
			if (metric != null && Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0) {
				method.setAccessible(true);
				methods.add(method);
				identifiers.add(new TelemetryIdentifier(Telemetry.CUSTOM.getMainId(),
						metric.line().isEmpty() ? metric.value() : metric.value() + "/" + metric.line()));
			}
		}
	}

	public synchronized List<TelemetryIdentifier> getIdentifiers() {
		return new ArrayList<TelemetryIdentifier>(identifiers);
	}

	private synchronized void sample() {
		for (int i = 0; i < methods.size(); i++) {
			try {
				Object value = methods.get(i).invoke(null);
				if (value instanceof Number) {
					liveHistory.record(vmRegistry.getRootVm(), identifiers.get(i), ((Number)value).longValue());
				}
			} catch (Throwable t) {
				VmRegistry.INTERNAL_LOGGER.error("could not read metric " + identifiers.get(i), t);
			}
		}
	}
}
