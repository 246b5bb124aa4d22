/*
 * Allocates 1000 instances of a local class and checks that the heap histogram lists that class
 * with at least that many instances and a positive size.
 */
package com.torrenex.agent.integration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrenex.agent.message.HeapHistogramEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class VmDiagnosticsTest {

	static class Allocated {
	}

	@Test
	void heapHistogramListsAllocatedClass() throws Exception {
		// The list keeps the instances reachable while the histogram is taken.
		List<Allocated> kept = new ArrayList<>();
		for (int i = 0; i < 1000; i++) {
			kept.add(new Allocated());
		}
		HeapHistogramEntry found = null;
		for (HeapHistogramEntry entry : VmDiagnostics.heapHistogram()) {
			if (entry.getClassName().equals(Allocated.class.getName())) {
				found = entry;
			}
		}
		assertTrue(found != null && found.getInstanceCount() >= 1000 && found.getSize() > 0, String.valueOf(found));
		// Using the list after the histogram keeps it live until then.
		assertTrue(kept.size() == 1000);
	}
}
