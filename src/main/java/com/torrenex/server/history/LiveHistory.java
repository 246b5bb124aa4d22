package com.torrenex.server.history;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.torrenex.data.config.triggers.Trigger;
import com.torrenex.data.vmdata.TelemetryIdentifier;
import com.torrenex.data.vmdata.VM;
import com.torrenex.history.HistoryStore;
import com.torrenex.history.LiveHistoryStore;
import com.torrenex.server.vm.VmRegistry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The live telemetry of every VM and group while the server runs. Values reported for a VM go
 * into its history; once a second the histories close their sample interval (an interval without
 * a value is a gap), and once a minute the triggers move their windows on. The triggers set here
 * are those of the root group, which sees the events of every VM.
 */
@Singleton
public class LiveHistory implements com.torrenex.connection.AgentListener.ConnectionListener {
	/**
	 * Sample intervals per trigger window step.
	 */
	private static final int SAMPLES_PER_FLUSH = 60;

	private final VmRegistry vmRegistry;
	private final Map<VM, LiveHistoryStore> stores = new ConcurrentHashMap<VM, LiveHistoryStore>();
	private final List<Runnable> samplers = new java.util.concurrent.CopyOnWriteArrayList<Runnable>();
	private volatile List<com.torrenex.data.config.thresholds.Threshold> thresholds = Collections.emptyList();
	private ScheduledExecutorService scheduler;
	private int samples;
	@Inject
	com.torrenex.sampling.store.StatementFactory statements;
	@Inject
	com.torrenex.backend.config.SamplingSettings settings;

	@Inject
	public LiveHistory(VmRegistry vmRegistry, TriggerActions actions) {
		this.vmRegistry = vmRegistry;
		vmRegistry.setActions(actions);
	}

	/**
	 * The history of a VM or group, created with the histories of the groups above it.
	 */
	public LiveHistoryStore getStore(VM vm) {
		LiveHistoryStore store = stores.get(vm);
		if (store == null) {
			VM parent = vm.getId() == VmRegistry.ROOT_ID ? null : vmRegistry.findVm(vm.getParentId());
			HistoryStore delegate = parent != null && parent != vm ? getStore(parent) : null;
			synchronized (stores) {
				store = stores.computeIfAbsent(vm, v -> {
					LiveHistoryStore created = new LiveHistoryStore(v, delegate, vmRegistry, stores, statements, settings);
					created.getHistory().setThresholds(thresholds);
					return created;
				});
			}
		}
		return store;
	}

	/**
	 * The history of an agent's VM runs while the agent is connected; it counts in the
	 * connections telemetry and the connection triggers.
	 */
	@Override
	public void connected(com.torrenex.connection.ProfilerConfig connection) {
		getStore(vmRegistry.register(connection.getInfo().getVmName())).start(System.nanoTime());
	}

	@Override
	public void disconnected(com.torrenex.connection.ProfilerConfig connection) {
		getStore(vmRegistry.register(connection.getInfo().getVmName())).reset();
	}

	public void record(VM vm, TelemetryIdentifier id, long value) {
		getStore(vm).record(id, value, false);
	}

	/**
	 * The thresholds of the telemetries of every VM.
	 */
	public void setThresholds(List<com.torrenex.data.config.thresholds.Threshold> thresholds) {
		synchronized (stores) {
			this.thresholds = new ArrayList<com.torrenex.data.config.thresholds.Threshold>(thresholds);
			for (LiveHistoryStore store : stores.values()) {
				store.getHistory().setThresholds(this.thresholds);
			}
		}
	}

	/**
	 * The triggers of data/config/triggers (TriggerSettings.getTriggers()).
	 */
	public void setTriggers(List<Trigger> triggers) {
		getStore(vmRegistry.getRootVm()).getTriggers().setTriggers(triggers);
	}

	/**
	 * Reads the settings of the triggers from the directory, as java.beans.XMLEncoder writes them:
	 * thresholds.xml (a list of Threshold) and triggers.xml (a TriggerSettings; triggers without an
	 * id get one). A missing file leaves its settings as they are.
	 */
	@SuppressWarnings("unchecked")
	public void loadSettings(java.io.File directory) {
		Object thresholds = readXml(new java.io.File(directory, "thresholds.xml"));
		if (thresholds != null) {
			setThresholds((List<com.torrenex.data.config.thresholds.Threshold>)thresholds);
		}
		com.torrenex.data.config.triggers.TriggerSettings settings = (com.torrenex.data.config.triggers.TriggerSettings)readXml(new java.io.File(directory, "triggers.xml"));
		if (settings != null) {
			settings.setTriggers(settings.getTriggers());
			setTriggers(settings.getTriggers());
		}
	}

	private static Object readXml(java.io.File file) {
		if (!file.isFile()) {
			return null;
		}
		try (java.beans.XMLDecoder decoder = new java.beans.XMLDecoder(new java.io.FileInputStream(file))) {
			return decoder.readObject();
		} catch (Exception e) {
			VmRegistry.INTERNAL_LOGGER.error("could not read " + file, e);
			return null;
		}
	}

	/**
	 * One sample interval of all histories.
	 */
	public synchronized void sample() {
		for (Runnable sampler : samplers) {
			sampler.run();
		}
		long clock = System.currentTimeMillis();
		long sampleTime = System.nanoTime();
		int connections = 0;
		for (LiveHistoryStore store : stores.values()) {
			connections += store.sample(clock, sampleTime);
		}
		getStore(vmRegistry.getRootVm()).getTriggers().recordCounts(clock, sampleTime, connections, vmRegistry);
		if (++samples % SAMPLES_PER_FLUSH == 0) {
			for (LiveHistoryStore store : stores.values()) {
				store.getTriggers().flushTriggers(clock, sampleTime, vmRegistry);
			}
		}
	}

	/**
	 * The sub ids recorded under a main id for a VM.
	 */
	public List<String> getSubIds(VM vm, String mainId) {
		Map<String, long[]> series = new java.util.TreeMap<String, long[]>();
		getStore(vm).getHistory().collectSeries(mainId, series, 1, 0);
		return new ArrayList<String>(series.keySet());
	}

	/**
	 * The latest count samples of a VM's telemetries under a main id, by sub id, the last of them
	 * skip intervals back; Long.MIN_VALUE marks a gap.
	 */
	public Map<String, long[]> getSeries(VM vm, String mainId, int count, int skip) {
		Map<String, long[]> series = new java.util.TreeMap<String, long[]>();
		getStore(vm).getHistory().collectSeries(mainId, series, count, skip);
		return Collections.unmodifiableMap(series);
	}

	/**
	 * The data of the VMs (not the groups) that the filter shows, with the spark lines of the
	 * telemetry types over the range.
	 */
	public List<com.torrenex.data.vmdata.VmDataHolder> fetch(com.torrenex.data.vmdata.VmFilter filter, com.torrenex.data.vmdata.SparkLineRange range,
			java.util.Collection<com.torrenex.data.vmdata.TelemetryType> telemetryTypes, com.torrenex.data.config.FrequencyUnit unit) {
		List<com.torrenex.data.vmdata.VmDataHolder> result = new ArrayList<com.torrenex.data.vmdata.VmDataHolder>();
		for (LiveHistoryStore store : stores.values()) {
			if (!store.getVm().isGroupNode()) {
				com.torrenex.data.vmdata.VmDataHolder data = store.getHistory().fetch(filter, range, telemetryTypes, System.nanoTime(), System.currentTimeMillis(), unit);
				if (data != null) {
					result.add(data);
				}
			}
		}
		return result;
	}

	/**
	 * Runs at the end of every sample interval, before the interval is closed.
	 */
	public void addSampler(Runnable sampler) {
		samplers.add(sampler);
	}

	/**
	 * The sub ids recorded under a main id for any VM.
	 */
	public java.util.Set<String> getAllSubIds(String mainId) {
		java.util.Set<String> names = new java.util.TreeSet<String>();
		for (VM vm : stores.keySet()) {
			names.addAll(getSubIds(vm, mainId));
		}
		return names;
	}

	/**
	 * A VM's telemetries under a main id over the time span that ends at time, in points of equal
	 * length, by sub id: each point is the average of the samples in it, Long.MIN_VALUE where it
	 * has none. Only the last day of samples is held.
	 */
	public Map<String, long[]> getSeries(VM vm, String mainId, long extentMillis, long time, int points) {
		int interval = com.torrenex.core.sampling.OptimizableTable.TELEMETRY.getInterval();
		int perPoint = (int)Math.max(1, extentMillis / points / interval);
		int skip = (int)Math.max(0, (System.currentTimeMillis() - time) / interval);
		int raw = Math.min(points * perPoint, (int)(24L * 60 * 60 * 1000 / interval));
		int offset = points * perPoint - raw;
		Map<String, long[]> result = new java.util.TreeMap<String, long[]>();
		for (Map.Entry<String, long[]> entry : getSeries(vm, mainId, raw, skip).entrySet()) {
			long[] values = new long[points];
			for (int point = 0; point < points; point++) {
				long sum = 0;
				int found = 0;
				for (int i = point * perPoint - offset; i < (point + 1) * perPoint - offset; i++) {
					if (i >= 0 && entry.getValue()[i] != Long.MIN_VALUE) {
						sum += entry.getValue()[i];
						found++;
					}
				}
				values[point] = found == 0 ? Long.MIN_VALUE : sum / found;
			}
			result.put(entry.getKey(), values);
		}
		return result;
	}

	public synchronized void start() {
		if (scheduler == null) {
			scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread thread = new Thread(r, "live-history");
				thread.setDaemon(true);
				return thread;
			});
			scheduler.scheduleAtFixedRate(() -> {
				try {
					sample();
				} catch (Throwable t) {
					VmRegistry.INTERNAL_LOGGER.error("live history sampling failed", t);
				}
			}, 1, 1, TimeUnit.SECONDS);
		}
	}

	public synchronized void stop() {
		if (scheduler != null) {
			scheduler.shutdownNow();
			scheduler = null;
		}
	}
}
