package com.torrenex.data.vmdata;

import com.torrenex.data.config.FrequencyUnit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a VM view shows for one VM: its state and the spark lines of its telemetries.
 */
public class VmDataHolder implements Serializable {
	private final VM vm;
	private final boolean initialized;
	private final boolean recording;
	private final boolean flagged;
	private final long lastSampleTime;
	private final SparkLineRange range;
	private final FrequencyUnit frequencyUnit;
	private final String description;
	private final int frequencyIndex;
	private final Map<TelemetryType, SparkLineData> sparkLines = new LinkedHashMap<TelemetryType, SparkLineData>();

	/**
	 * @param initialized    whether the VM has sent data since it connected
	 * @param recording      whether a recording runs in the VM
	 * @param flagged        whether the VM is flagged (for example by a violated threshold)
	 * @param lastSampleTime the time of the VM's last sample
	 * @param frequencyIndex the index of the telemetry whose frequency the view shows
	 */
	public VmDataHolder(VM vm, boolean initialized, boolean recording, boolean flagged, long lastSampleTime, SparkLineRange range,
			FrequencyUnit frequencyUnit, String description, int frequencyIndex) {
		this.vm = vm;
		this.initialized = initialized;
		this.recording = recording;
		this.flagged = flagged;
		this.lastSampleTime = lastSampleTime;
		this.range = range;
		this.frequencyUnit = frequencyUnit;
		this.description = description;
		this.frequencyIndex = frequencyIndex;
	}

	public void addSparkLineData(TelemetryType telemetryType, SparkLineData sparkLineData) {
		sparkLines.put(telemetryType, sparkLineData);
	}

	public Map<TelemetryType, SparkLineData> getSparkLines() {
		return sparkLines;
	}

	public VM getVm() {
		return vm;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean isFlagged() {
		return flagged;
	}

	public long getLastSampleTime() {
		return lastSampleTime;
	}

	public SparkLineRange getRange() {
		return range;
	}

	public FrequencyUnit getFrequencyUnit() {
		return frequencyUnit;
	}

	public String getDescription() {
		return description;
	}

	public int getFrequencyIndex() {
		return frequencyIndex;
	}
}
