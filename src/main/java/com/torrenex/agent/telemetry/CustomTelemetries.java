package com.torrenex.agent.telemetry;

import com.torrenex.agent.protocol.ConfigContext;
import com.torrenex.annotation.Metric;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The custom telemetries of the monitored program: its static no-argument methods annotated with
 * {@link Metric}. On each telemetry read their values are written one record each (a true flag,
 * then type, name, value and format) and the list ends with false.
 */
public class CustomTelemetries {
	private static final CustomTelemetries instance = new CustomTelemetries();

	private final Set<AbstractTelemetry> telemetries = new LinkedHashSet<AbstractTelemetry>();

	public static CustomTelemetries getInstance() {
		return instance;
	}

	/**
	 * Adds the @Metric methods of a class; returns how many it has.
	 */
	public int register(Class<?> c) {
		int count = 0;
		Method[] methods;
		try {
			methods = c.getDeclaredMethods();
		} catch (Throwable t) {
			return 0; // a class whose methods name classes that cannot be loaded
		}
		for (Method m : methods) {
			Metric metric = m.getAnnotation(Metric.class);
			if (metric != null && Modifier.isStatic(m.getModifiers()) && m.getParameterTypes().length == 0) {
				try {
					m.setAccessible(true);
				} catch (RuntimeException e) {
					continue;
				}
				synchronized (telemetries) {
					telemetries.add(new CustomTelemetry(m, metric));
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Adds the @Metric methods of the given classes (the classes the VM has loaded).
	 */
	public void scan(Class[] classes) {
		for (Class c : classes) {
			if (c.getClassLoader() != null && !c.isArray() && !c.getName().startsWith("com.torrenex.agent.")) {
				register(c);
			}
		}
	}

	public int size() {
		synchronized (telemetries) {
			return telemetries.size();
		}
	}

	/**
	 * Writes the current values of all custom telemetries, ending with false.
	 */
	public void write(ConfigContext context, DataOutput os) throws IOException {
		List<AbstractTelemetry> list;
		synchronized (telemetries) {
			list = new ArrayList<AbstractTelemetry>(telemetries);
		}
		for (AbstractTelemetry t : list) {
			t.write(context, os);
		}
		os.writeBoolean(false);
	}

	/**
	 * Reads what write wrote.
	 */
	public static List<AdditionalData> read(DataInput is, ConfigContext context) throws IOException {
		List<AdditionalData> list = new ArrayList<AdditionalData>();
		while (is.readBoolean()) {
			list.add(new AdditionalData(is, context));
		}
		return list;
	}
}
