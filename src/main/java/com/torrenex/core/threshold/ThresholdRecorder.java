package com.torrenex.core.threshold;

import com.torrenex.data.vmdata.ThresholdIdentifier;
import com.torrenex.data.vmdata.VM;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remembers when a VM last had a threshold violation (wall-clock milliseconds).
 */
public class ThresholdRecorder {
	private final Map<VM, Long> lastRecorded = new ConcurrentHashMap<VM, Long>();

	public void record(VM vm, long clock, long value) {
		lastRecorded.merge(vm, clock, Math::max);
	}

	/**
	 * @return Long.MIN_VALUE if nothing was recorded for the VM
	 */
	public long getLastRecordedTime(ThresholdIdentifier identifier, VM vm) {
		Long time = lastRecorded.get(vm);
		return time == null ? Long.MIN_VALUE : time;
	}
}
