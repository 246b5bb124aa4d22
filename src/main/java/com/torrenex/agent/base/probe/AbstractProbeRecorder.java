/*
 * Base for the recorders that a ProbeContext creates and drives. It keeps the target, the metadata
 * reader and the owning context, and it declares the entry, frame-lookup and state operations that
 * subclasses implement. begin, end and fail map a call record onto addEntry, complete and finish.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.probe.ProbeStats;
import com.torrenex.agent.base.concurrent.ProbeCallback;
import com.torrenex.agent.base.probe.frame.CallFrame;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.probe.snapshot.Sample;
import com.torrenex.agent.base.snapshot.SampleEntry;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.util.List;

public abstract class AbstractProbeRecorder implements ProbeCallback {
	
	protected Target target;
	
	protected ProbeReader metaData;
	
	protected ProbeContext context;
	
	/**
	 * Stays null unless the metadata supplies a non-empty registry, so subclasses must test for
	 * null rather than for emptiness.
	 */
	protected IntKeyedRegistry<List<SampleEntry>> cachedEntries;

	/**
	 * Created once per recorder and shared by every caller of getSpans.
	 */
	private final Spans spans = new Spans();
	
	protected AbstractProbeRecorder(Target target, ProbeReader metaData, ProbeContext context) {
		this.target = target;
		this.metaData = metaData;
		this.context = context;
		// A null reader, a null registry and an empty registry all leave cachedEntries null.
		if(metaData != null && metaData.getCachedEntries() != null && metaData.getCachedEntries().size() > 0) {
			cachedEntries = metaData.getCachedEntries();
		}
	}

	public abstract void addEntryFor(ProfilerServices services, CallRecord o);
	
	public abstract void addEntry(CallRecord o);

	public abstract void addEntry2(CallRecord o);
	
	public abstract void remove(CallRecord o);

	public abstract void addCall(CallRecord o);

	public abstract void complete(CallRecord entry);

	public abstract void finish(CallRecord entry);

	public abstract void leave(CallFrame frame, int mode);

	public abstract void release(Object object);

	public abstract Sample findFrameFor(ProfilerServices services, Object target, boolean add, boolean remove, boolean reserve);

	public abstract Sample findFrame(Object target, Object marker, boolean add, boolean remove);

	public abstract boolean isActive();

	public abstract boolean isCapturing();

	public abstract boolean isFlushing();

	public abstract ProbeStats getStats();

	public abstract Object describe(Object expData) ;

	/**
	 * A call of the target begins, ends normally or ends with an exception.
	 */
	public Spans getSpans() {
		return spans;
	}

	/**
	 * Because begin goes through addEntry, a subclass that overrides addEntry, as StreamRecorder
	 * does, changes what begin records.
	 */
	public void begin(CallRecord record) {
		addEntry(record);
	}

	public void end(CallRecord record) {
		complete(record);
	}

	public void fail(CallRecord record) {
		finish(record);
	}

}
