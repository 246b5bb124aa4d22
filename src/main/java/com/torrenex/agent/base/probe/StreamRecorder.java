/*
 * A ProbeRecorder that rebuilds a probe's recorded state from a stored stream instead of live
 * calls. readFrom reads, in a fixed order, samples, sample frames, a record tree, optional
 * probe-specific data, per-thread durations, a record count, extra info, class infos and call
 * records. Records passed to addEntry and records read from the stream share one list, which
 * visitEntries replays. writeSpecial writes back the probe-specific data loaded by readFrom.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.probe.ConfigurableProbe;
import com.torrenex.agent.base.control.NameEntry;
import com.torrenex.agent.base.probe.SymbolTable;
import com.torrenex.agent.base.probe.frame.FrameFactory;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.probe.record.PlainRecord;
import com.torrenex.agent.base.probe.record.TimedRecord;
import com.torrenex.agent.base.snapshot.ChunkHeader;
import com.torrenex.agent.base.probe.snapshot.ClassInfo;
import com.torrenex.agent.base.snapshot.ProbeHandle;
import com.torrenex.agent.base.probe.snapshot.ProbeOwner;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.probe.snapshot.RecordTree;
import com.torrenex.agent.base.probe.snapshot.Sample;
import com.torrenex.agent.base.util.collections.EntryList;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;
import com.torrenex.agent.base.util.collections.map.StringPool;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class StreamRecorder extends ProbeRecorder {

	/**
	 * Holds records from addEntry and from readFrom, in insertion order.
	 */
	private List<CallRecord> entries = new ArrayList<CallRecord>();

	/**
	 * Maps thread ids to durations read from streams of version 38 or later.
	 */
	private IntKeyedRegistry<Long> durations = new HashObjectMap<Long>();

	private ConfigurableProbe.ProbeState specialData;
	
	private boolean hasExtras;

	public StreamRecorder(Target target, ProbeReader metaData, int payloadId,
			ProbeContext context) {
		super(target, metaData, payloadId, context, new HashMap());
	}

	@Override
	public void addEntry(CallRecord item) {
		entries.add(item);
	}

	@Override
	public long getDuration(int threadId) {
		Long value = durations.get(threadId);
		// Threads without a stored duration report 0.
		return value == null ? 0 : value.longValue();
	}

	/**
	 * The read order must match the stream's layout. Each list section is a run of items, each
	 * preceded by true and ended by false. Durations are read only from version 38, class infos
	 * from 32 and the extras flag from 55. At version 40 durations and class infos are read, while
	 * hasExtras keeps its current value, false on a new recorder.
	 */
	public void readFrom(DataReader reader, StringPool referenceMap,
			SymbolTable table, int version) throws IOException {
		// sampleList and recordTree are replaced, while sampleMap, durations, classInfos and
		// entries are added to, so a second read adds to what the first left.
		sampleList = new EntryList();
		recordTree = new RecordTree();
		ChunkHeader header = new ChunkHeader(reader, version);
		while(reader.readBoolean()) {
			Sample entry = new Sample();
			entry.read(reader, table, header, version);
			sampleMap.put(entry.getId(), entry);
		}
		while(reader.readBoolean()) {
			Sample frame = new Sample();
			frame.read(reader, table, header, version);
			sampleList.add(frame);
		}
		while(reader.readBoolean()) {
			FrameFactory frame = FrameFactory.read(reader, referenceMap, table, header, version);
			recordTree.add(frame);
		}
		// Probe-specific data is read only when the target is a ProbeOwner with a non-null probe;
		// otherwise nothing is read for it.
		if(target instanceof ProbeOwner) {
			ConfigurableProbe loader = ((ProbeOwner) target).getProbe();
			if(loader != null) {
				specialData = loader.loadSpecial(reader, referenceMap, table, version);
			}
		}
		if(version >= 38) {
			//load durations
			if(reader.readBoolean()) {
				while(reader.readBoolean()) {
					int threadId = reader.readInt();
					long value = reader.readLong();
					durations.put(threadId, value);
				}
			}
		}
		recordCount = reader.readInt();
		extraInfo = readExtraInfo(reader);
		if(version >= 32) {
			while(reader.readBoolean()) {
				classInfos.add(new ClassInfo(reader, version));
			}			
		}
		while(reader.readBoolean()) {
			// An annotated header makes each record a TimedRecord, which is stored through its
			// PlainRecord type; otherwise a PlainRecord is used.
			PlainRecord item = header.isAnnotated() ? new TimedRecord() : new PlainRecord();
			item.read(reader, referenceMap, table, version);
			entries.add(item);
		}
		if(version >= 55) {
			hasExtras = reader.readBoolean();
		}
	}

	@Override
	public boolean hasExtras() {
		return hasExtras;
	}

	@Override
	protected void writeSpecial(DataOutputStream dataOutputStream, byte[] cache,
			Location location, ProbeReader config,
			IntKeyedRegistry<NameEntry> locations, long time) throws IOException {
		// Without loaded special data nothing is written. The first probe handle of the
		// configuration is passed along, or null when there are none.
		if(specialData != null) {
			List list = config.getProbeHandles();
			ProbeHandle target = list.isEmpty() ? null : (ProbeHandle) list.get(0);
			specialData.write(dataOutputStream, cache, location, target, locations, time);
		}
	}

	@Override
	public void visitEntries(EntryVisitor callback) {
		for(CallRecord proxy : entries) {
			callback.visit(proxy);
		}
	}

}
