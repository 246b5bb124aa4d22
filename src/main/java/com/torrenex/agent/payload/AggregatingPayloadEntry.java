/*
 * Extends PayloadEntry with children kept in a map keyed by the entries themselves. Children with
 * the same type, description and server therefore collapse into one entry, whose count and time
 * are summed. Children arrive through addChild during deserialization, one at a time through
 * aggregate, or in bulk through aggregateAll. Whichever of these comes first creates the map.
 */
package com.torrenex.agent.payload;

import com.torrenex.agent.base.control.record.CallRecord;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AggregatingPayloadEntry extends PayloadEntry {
	private Map<PayloadEntry, PayloadEntry> children;

	@Override
	public Collection<PayloadEntry> getChildren() {
		// Returns the live key view, or null while no child was ever added; write serializes null
		// as zero children.
		return children == null ? null : children.keySet();
	}

	@Override
	protected void addChild(PayloadEntry child) {
		if (children == null) {
			children = new HashMap<PayloadEntry, PayloadEntry>(5);
		}
		children.put(child, child);
	}

	public void aggregate(PayloadEntry e) {
		if (children == null) {
			children = new HashMap<PayloadEntry, PayloadEntry>(5);
		}
		PayloadEntry aggregatedEntry = children.get(e);
		if (aggregatedEntry == null) {
			PayloadEntry childCopy = e;
			aggregatedEntry = childCopy;
			children.put(aggregatedEntry, aggregatedEntry);
		} else {
			aggregatedEntry.merge(e);
		}
	}

	private void addAggregated(PayloadEntry e, Translator translator) {
		// aggregateAll reuses defaultEntry for every record, so it must be copied. It is
		// translated before the lookup and the put so the map hashes the translated key.
		PayloadEntry copy = e.copy();
		if (translator != null) {
			copy.applyTranslator(translator);
		}
		PayloadEntry entry = children.get(copy);
		if (entry == null) {
			children.put(copy, copy);
		} else {
			entry.merge(copy);
		}
	}

	public void aggregateAll(Collection<? extends CallRecord> records, PayloadEntry defaultEntry, Translator translator) {
		if (records == null || records.size() == 0) {
			return;
		}
		if (children == null) {
			// A new map is sized to the record count, since each record yields at most one new
			// child.
			children = new HashMap<PayloadEntry, PayloadEntry>(records.size());
		}
		for (CallRecord record : records) {
			// initFrom sets a null server, so the records differ before translation only by type
			// and description, and matching ones merge into one child.
			PayloadEntry e = defaultEntry.initFrom(record, null);
			addAggregated(e, translator);
		}
	}

	@Override
	public int collectPayloadLookup(Map<String, Integer> storage, int nextId) {
		if (children != null) {
			for (PayloadEntry entry : children.keySet()) {
				nextId = entry.collectPayloadLookup(storage, nextId);
			}
		}
		// Children take lookup ids before this entry's own strings do.
		return super.collectPayloadLookup(storage, nextId);
	}

	@Override
	public void reset() {
		super.reset();
		if (children != null) {
			for (PayloadEntry e : children.values()) {
				e.reset();
			}
		}
	}
}
