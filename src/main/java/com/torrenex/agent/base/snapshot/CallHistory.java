/*
 * Keeps up to capacity recent call records. Once full, it overwrites slots in turn and folds each
 * displaced record into an overflow record, one per id, kept from index capacity onward. The array
 * starts with five slots and grows toward capacity + 2.
 */
package com.torrenex.agent.base.snapshot;

import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.record.CallRecord;

import java.util.Map;

public class CallHistory {
	
	public CallRecord[] entries = new CallRecord[5];
	public int size = 0;
	
	public int capacity;
	
	public CallHistory(int maxSize) {
		capacity = maxSize;
	}

	public CallHistory(CallRecord recentCall, int maxSize, Map metaData) {
		this(maxSize);
		add(recentCall, metaData);
	}
	
	// Once full, slots are reused in turn and the displaced call is merged into an overflow entry.
	public void add(CallRecord call, Map metaData) {
		if (size >= capacity) {
			// Slots are reused from the end backward. For example, with capacity 3, size 3 writes
			// to index 2, size 4 to index 1, size 5 to index 0, and size 6 to index 2 again.
			int index = (capacity - 1 - (size % capacity));
			CallRecord old = entries[index];
			entries[index] = call;
			if (metaData != null) {
				// The displaced record is removed from the caller's metadata map, keyed by record,
				// before it is merged.
				metaData.remove(old);
			}
			mergeCall(old);
		} else {
			if (entries.length < (size + 1)) {
				int newLength;
				// An unbounded capacity just doubles the array, which avoids capacity + 2
				// overflowing int.
				if (capacity == Integer.MAX_VALUE) {
					newLength = entries.length * 2;
				} else {
					// Growth is capped at capacity + 2; with capacity 20 the length goes 5, 10,
					// 20, 22. Here size is below capacity, so the new slot always fits.
					newLength = Math.min(entries.length * 2, capacity + 2);
				}
				grow(newLength);
			}
			entries[size] = call;
		}
		size++;
	}
	
	private void grow(int newLength) {
		CallRecord[] newEntries = new CallRecord[newLength];
		System.arraycopy(entries, 0, newEntries, 0, entries.length);
		entries = newEntries;
	}

	public void mergeCall(CallRecord old) {
		CallRecord overflow = null;
		
		if (entries.length < (capacity + 2)) {
			grow(capacity + 2);
		}
		// Scans from index capacity for an overflow record with the same id, or claims the first
		// empty slot. If every slot holds another id, the array grows by one to make room for a
		// new overflow record.
		for (int i = capacity; (i < entries.length) && (overflow == null); i++) {
			CallRecord e = entries[i];
			if (e == null) {
				overflow = new OverflowNode(old.getId());
				overflow.setParent(old.getParent());
				entries[i] = overflow;
			} else if ((e.getId() == old.getId())) {
				overflow = e;
			}
		}
		if (overflow == null) {
			grow(entries.length + 1);
			overflow = new OverflowNode(old.getId());
			overflow.setParent(old.getParent());
			entries[entries.length - 1] = overflow;
		}
		overflow.merge(old);
	}
	
	private static class OverflowNode extends CallRecord {

		private int id;

		public OverflowNode(int id) {
			super(ProbeControl.entryFor((Object) "[Earlier calls]"));
			this.id = id;
			// The count starts at zero, before anything is merged in.
			count = 0;
		}

		@Override
		public int getId()  {
			return id;
		}

	}
}
