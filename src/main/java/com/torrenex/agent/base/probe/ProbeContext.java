/*
 * Owns everything one probe needs at run time: a recorder built by reflection from a recorder
 * class, a ProbeRecorder used for configuration and data, the target's metadata and a
 * configuration state. Interceptor callbacks are forwarded to the target with this context as
 * argument, while entry records, frames returned as Scope and sample lookups are built here and
 * handed to the recorder. Frames use mode 1 for enter, 2 for exit and 10 plus a subtype for typed
 * enters. Samples can be tagged with mode 3 or 10 plus a key. A per-thread cache remembers which
 * classes implement a named interface.
 */
package com.torrenex.agent.base.probe;

import com.torrenex.agent.base.ProfilerServices;
import com.torrenex.agent.base.api.probe.interceptor.Entry;
import com.torrenex.agent.base.api.probe.model.InterceptionMethod;
import com.torrenex.agent.base.api.probe.interceptor.Interceptor;
import com.torrenex.agent.base.api.probe.interceptor.Queue;
import com.torrenex.agent.base.api.probe.interceptor.Scope;
import com.torrenex.agent.base.api.probe.interceptor.Target;
import com.torrenex.agent.base.api.probe.model.Marker;
import com.torrenex.agent.base.control.call.ActiveCall;
import com.torrenex.agent.base.probe.ConfigurableProbe;
import com.torrenex.agent.base.control.ConfigurationElement;
import com.torrenex.agent.base.probe.ProbeStats;
import com.torrenex.agent.base.probe.ProbeSupport;
import com.torrenex.agent.base.probe.config.ConfigState;
import com.torrenex.agent.base.probe.frame.CallFrame;
import com.torrenex.agent.base.probe.frame.FrameConfig;
import com.torrenex.agent.base.probe.frame.FrameFactory;
import com.torrenex.agent.base.control.record.CallRecord;
import com.torrenex.agent.base.probe.record.EntryRecord;
import com.torrenex.agent.base.snapshot.NodeAccess;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.probe.snapshot.Sample;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ProbeContext extends AbstractInterceptor implements ProbeSupport {

	/**
	 * createEntry refuses to build records while payloadId equals this value.
	 */
	public static final int NO_PAYLOAD_ID = Integer.MAX_VALUE;

	private final AbstractProbeRecorder recorder;

	/**
	 * Either the recorder itself, when recorderClass extends ProbeRecorder, or a separate
	 * ProbeRecorder; getData and updateData go through it.
	 */
	private final ProbeRecorder config;

	/**
	 * configure replaces this unless it is passed UNCHANGED.
	 */
	private ConfigState state = ConfigState.ENABLED;

	/**
	 * When true, isDisabled returns true whatever the state.
	 */
	private boolean forced;

	private final ProbeReader metaData;

	private final int payloadId;

	private final Map attributes = new HashMap();

	private final String name;

	/**
	 * Filled by addPending and drained by takePending.
	 */
	private final Queue<Entry> pending = new Queue<Entry>();

	/**
	 * Each thread gets its own map, so lookups take no lock. WeakHashMap holds the Class keys
	 * weakly, so cache entries do not keep classes reachable.
	 */
	private final ThreadLocal<Map<Class, Map<String, Boolean>>> assignableCache = new ThreadLocal<Map<Class, Map<String, Boolean>>>() {

		protected Map<Class, Map<String, Boolean>> createCache() {
			return new WeakHashMap<Class, Map<String, Boolean>>();
		}

		@Override
		protected Map<Class, Map<String, Boolean>> initialValue() {
			return createCache();
		}

	};

	/**
	 * forced is set only after the other constructor has run, so it is still false while the
	 * recorder is being built.
	 */
	public ProbeContext(String name, Class<? extends AbstractProbeRecorder> recorderClass, Target target, int payloadId, boolean forced) {
		this(name, recorderClass, target, payloadId);
		this.forced = forced;
	}

	public ProbeContext(String name, Class<? extends AbstractProbeRecorder> recorderClass, Target target, int payloadId) {
		super(target);
		this.payloadId = payloadId;
		this.name = name;
		if(target != null) {
			// The target's metadata must be a ProbeReader or the cast fails. A configurable target
			// receives this context before any recorder exists.
			metaData = (ProbeReader) target.getMetaData();
			if(target instanceof ConfigurableProbe) {
				((ConfigurableProbe) target).setContext(this);
			}
		} else {
			metaData = null;
		}
		try {
			// getConstructor finds only a public (Target, ProbeReader, int, ProbeContext)
			// constructor. The recorder receives this context while config is still unassigned, so
			// getConfig returns null inside that constructor. Any failure, including one thrown by
			// the constructor, is rethrown as a RuntimeException.
			recorder = recorderClass.getConstructor(Target.class, ProbeReader.class, int.class, ProbeContext.class).newInstance(target, getMetaData(), payloadId, this);
			if(target != null && target instanceof ConfigurableProbe) {
				((ConfigurableProbe) target).setRecorder(recorder);
			}
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		if(ProbeRecorder.class.isAssignableFrom(recorderClass)) {
			config = (ProbeRecorder) recorder;
		} else {
			// The separate config recorder gets the same target, metadata, payload id and context
			// as the main recorder.
			config = new ProbeRecorder(target, getMetaData(), payloadId, this);
		}
		// With a null target there is no metadata, so no options are copied into config.
		if(metaData != null) {
			config.setEventOptions(metaData.getEventOptions());
			config.setTelemetryOptions(metaData.getTelemetryOptions());
			config.setHotspotOptions(metaData.getHotspotOptions());
			config.setControlOptions(metaData.getControlOptions());
		}
	}
	
	/**
	 * A configurable target may supply a complete callee class name. A null answer falls back to
	 * the base form, for example "FooP5Callee" for payload id 5.
	 */
	@Override
	public String getCalleeName(String className) {
		if(target instanceof ConfigurableProbe) {
			String overrideTargetClassName = ((ConfigurableProbe) target).getOverrideTargetClassName(className);
			if(overrideTargetClassName != null) {
				return overrideTargetClassName;
			}
		}
		return super.getCalleeName(className);
	}

	public String getName() {
		return name;
	}

	public ProbeStats getStats() { return recorder.getStats(); }

	public ProbeRecorder getConfig() { return config; }

	public AbstractProbeRecorder getRecorder() {
		return recorder;
	}

	/**
	 * The target is passed every call, including UNCHANGED ones, even though the local state keeps
	 * its value then.
	 */
	public void configure(ConfigurationElement data, ConfigState state, boolean attach) {
		if(state != ConfigState.UNCHANGED) {
			this.state = state;
		}
		if(target instanceof ConfigurableProbe) {
			((ConfigurableProbe) target).setConfiguration(data, state, attach);
		}

	}

	@Override
	public void enter(Object o, Class clazz, String method, String methodName,
			String description, Object[] args) throws Throwable {
		((Interceptor)target).interceptionEnter(this, o, clazz, method, methodName, description, args);
	}



	@Override
	public void exit(Class clazz, String method, String methodName,
			String description, Object returnValue) throws Throwable {
		((Interceptor)target).interceptionExit(this, clazz, method, methodName, description, returnValue);
	}



	@Override
	public void exceptionExit(Class clazz, String method, String methodName,
			String description, Throwable error) throws Throwable {
		((Interceptor)target).interceptionExceptionExit(this, clazz, method, methodName, description, error);
	}



	/**
	 * Unlike InterceptorProbe, this context filters no classes.
	 */
	@Override
	public boolean isIncluded(String description) {
		return true ;
	}

	public ProbeReader getMetaData() {
		return metaData;
	}

	public int getPayloadId() {
		return payloadId;
	}

	public boolean isSpying() {
		return metaData != null && metaData.isSpying();
	}

	public boolean isDisabled() {
		return forced || state == ConfigState.DISABLED;
	}

	/**
	 * Probe ids equal payload ids, so a context without payload names its callee class like
	 * "FooP2147483647Callee".
	 */
	@Override
	public int getProbeId() {
		return getPayloadId();
	}

	public Entry createEntry(String className) {
		return createEntry(className, null);
	}

	/**
	 * Each new EntryRecord is registered with the recorder through addCall before it is returned
	 * to the caller.
	 */
	public Entry createEntry(String className, Object o) {
		if(payloadId == ProbeContext.NO_PAYLOAD_ID) {
			throw new UnsupportedOperationException("Return an InterceptorMetaData object in getMetaData to be able to add payload");
		} else {
			EntryRecord r = new EntryRecord(this, className, o, payloadId);
			recorder.addCall(r);
			return r;
		}
	}

	public void addPending(Entry o) {
		pending.push(o);
	}

	/**
	 * An empty queue yields null instead of reaching pop.
	 */
	public Entry takePending() {
		if(pending.isEmpty()) {
			return null;
		} else {
			return pending.pop();
		}
	}

	public boolean isPendingEmpty() {
		return pending.isEmpty();
	}

	public void enter(Entry entry) {
		enter((ProfilerServices) null, entry);
	}

	/**
	 * The Entry must be a CallRecord, or the cast fails.
	 */
	public void enter(ProfilerServices services, Entry o) {
		recorder.addEntryFor(services, (CallRecord) o);
	}

	/**
	 * The sample lookup adds only for mode 1, removes only for mode 2, and always reserves. For
	 * mode 11, subtype 1, it only looks up with reservation. A null target skips the lookup and
	 * leaves the frame without a sample.
	 */
	private CallFrame createFrameWith(ProfilerServices services, int mode, Object target) {
		CallFrame frame = createFrame(mode);
		if(target != null) {
			Sample sample = findFrame(services, target, mode == 1, mode == 2);
			frame.setSample(sample);
		}
		return frame;
	}

	/**
	 * Without metadata the frame is a plain CallFrame. Otherwise FrameFactory builds it from the
	 * payload type and frame configuration, and the result is cast to CallFrame.
	 */
	private CallFrame createFrame(int mode) {
		CallFrame frame;
		if(metaData == null) {
			frame = new CallFrame(mode);
		} else {
			FrameConfig frameConfig = metaData.getSettings().getFrameConfig();
			frame = (CallFrame) FrameFactory.create(mode, metaData.getPayloadType(), frameConfig,  true);
		}
		return frame;
	}

	private CallFrame createFrameFor(ProfilerServices services, int mode, CallRecord o, Object target) {
		return createFrameWith(services, mode, target).withRecord(o);
	}

	public Scope enter(ProfilerServices services, Entry o, Object target) {
		return createFrameFor(services, 1, (CallRecord) o, target);
	}

	public Scope exit(ProfilerServices services, Entry o, Object target) {
		return createFrameFor(services, 2, (CallRecord) o, target);
	}

	/**
	 * Subtype 3 gives mode 13, so the lookup neither adds nor removes.
	 */
	public Scope enter(ProfilerServices services, Entry o, int subType, Object target) {
		return createFrameFor(services, 10 + subType, (CallRecord) o, target);
	}

	public Scope enter(ProfilerServices services, String name, Object target) {
		return createFrameWith(services, 1, target).withName(this, name);
	}

	public Scope enter(ProfilerServices services, String name, Object target, Object[] parameters) {
		return enter(services, name, target, 0, parameters);
	}

	public Scope enter(Entry o, Object target) {
		return enter(null, o, target);
	}

	public Scope exit(Entry o, Object target) {
		return exit(null, o, target);
	}

	public Scope enter(Entry o, int subType, Object target) {
		return enter(null, o, subType, target);
	}

	public Scope exit(String name, Object target) {
		return exit(null, name, target);
	}

	/**
	 * The given sample is attached directly, with no recorder lookup.
	 */
	public Scope enter(String name, Sample sample) {
		CallFrame frame = createFrame(1).withName(this, name);
		frame.setSample(sample);
		return frame;
	}

	public Scope enter(String name, Object target, Object[] parameters) {
		return enter(null, name, target, parameters);
	}

	public Scope enter(String name) {
		return createFrameWith(null, 1, null).withName(this, name);
	}

	public Scope enter(String name, Object target, int subtype, Object[] parameters) {
		return enter(null, name, target, subtype, parameters);
	}

	/**
	 * This is the only enter variant that also stamps the subtype and parameters onto the sample.
	 * It looks up with add set to true, and if the recorder still returns null, the frame is named
	 * but carries no sample.
	 */
	public Scope enter(ProfilerServices services, String name, Object target, int subtype, Object[] parameters) {
		CallFrame frame = createFrame(1);
		if(target != null) {
			Sample sample = findFrame(services, target, true, false);
			if(sample != null) {
				frame.setSample(sample);
				sample.setSubType(subtype);
				sample.setParameters(parameters);
			}
		}
		return frame.withName(this, name);
	}

	public Scope exit(Object target) {
		return exit((ProfilerServices) null, target);
	}

	/**
	 * The frame is built with a null target so no lookup happens inside createFrameWith. The
	 * single lookup below removes the sample, and its value is copied onto the frame. Without a
	 * sample, the frame is named with null.
	 */
	public Scope exit(ProfilerServices services, Object target) {
		CallFrame frame = createFrameWith(services, 2, null);
		Sample sample = findFrame(services, target, false, true);
		if(sample != null) {
			frame.setSample(sample);
			frame.withValue(this, sample.getValue());
		} else {
			frame.withName(this, null);
		}
		return frame;
	}

	/**
	 * The sample must not be null, since its value is read at once.
	 */
	public Scope exit(Sample sample) {
		CallFrame frame = createFrame(2);
		frame.setSample(sample);
		frame.withValue(this, sample.getValue());
		return frame;
	}

	/**
	 * The exit frame of a scripted call: it completes the call's record when it is left.
	 */
	public Marker createMarker(ProfilerServices services, ActiveCall call, int subType, Object target) {
		return createFrameFor(services, 2, call.getRecord(), target);
	}

	/**
	 * Same as exit(null, className, target): a mode 2 frame named with className.
	 */
	public Scope exit2(String className, Object target) {
		return exit(null, className, target);
	}

	public Scope enter(String name, int subType, Object target) {
		return enter(null, name, subType, target);
	}

	public Scope exit(ProfilerServices services, String className, Object target) {
		return createFrameWith(services, 2, target).withName(this, className);
	}

	public Scope enter(ProfilerServices services, String name, int subType, Object target) {
		return createFrameWith(services, 10 + subType, target).withName(this, name);
	}

	/**
	 * The lookup neither adds, removes nor reserves, so an unknown target changes nothing. A found
	 * sample is tagged mode 3.
	 */
	public void exit2(ProfilerServices services, Object target) {
		Sample sample = findFrameFor(services, target, false, false, false);
		if(sample != null) {
			sample.setMode(3);
		}
	}

	public void enter(Object target, int subType) {
		enter((ProfilerServices)null, target, subType, false);
	}

	public void enter(ProfilerServices services, Object target, int subType) {
		enter(services, target, subType, false);
	}

	/**
	 * createIfAbsent is passed as the reserve flag; subType 2 tags the sample with mode 12.
	 */
	public void enter(ProfilerServices services, Object target, int subType, boolean createIfAbsent) {
		Sample sample = findFrameFor(services, target, false, false, createIfAbsent);
		if(sample != null) {
			sample.setMode(subType + 10);
		}
	}

	public String describe(Object target) {
		return describe(null, target);
	}

	/**
	 * Returns null for a null target, a missing sample or a sample without a value, and otherwise
	 * the value's toString.
	 */
	public String describe(ProfilerServices services, Object target) {
		if(target == null) {
			return null;
		} else {
			Sample sample = findFrameFor(services, target, false, false, false);
			if(sample == null || sample.getValue() == null) {
				return null;
			} else {
				Object desc = sample.getValue();
				return desc != null ? desc.toString() : null;
			}
		}
	}

	public Object getValue(Object target, int key, boolean reserve) {
		return getValue(null, target, key, reserve);
	}

	/**
	 * Key 0 tags the sample with mode 10 and key 4 with mode 14. Any negative key, such as -1,
	 * tags it with mode 3.
	 */
	public Object getValue(ProfilerServices services, Object target, int key, boolean reserve) {
		if(target == null) {
			return null;
		} else {
			Sample sample = findFrameFor(services, target, false, false, reserve);
			if(sample == null) {
				return null;
			} else {
				sample.setMode(key > -1 ? key + 10 : 3);
				return sample.getValue();
			}
		}
	}

	/**
	 * Leaves with mode 1. The Scope must be a CallFrame, since leave casts it.
	 */
	public void leave(Scope frame) {
		leave(frame, 1);
	}

	public void leave(Scope frame, int mode) {
		recorder.leave((CallFrame) frame, mode);
	}

	/**
	 * Results are cached per thread, first by class and then by interface name, and false results
	 * are cached too, so each pair is searched once per thread.
	 */
	public boolean implementsType(Class clazz, String description) {
		Map<String, Boolean> clazzCache = null;
		Map<Class, Map<String, Boolean>> cache = assignableCache.get();
		if((clazzCache = cache.get(clazz)) == null) {
			clazzCache = new HashMap<String, Boolean>();
			cache.put(clazz, clazzCache);
		} 
		Boolean items = clazzCache.get(description);
		if(items == null) {
			items = searchHierarchy(clazz, description);
			clazzCache.put(description, items);
		}
		return items;
	}

	public boolean matches(String name, String description, String nameMatch, String descriptionMatch) {
		return name.equals(nameMatch) && description.equals(descriptionMatch);
	}

	@Override
	public boolean isActive() {
		return recorder.isActive();
	}

	/**
	 * Depth-first: each direct interface is compared by binary name and then searched for its own
	 * super-interfaces, after which the superclass chain is followed. The chain ends at Object or
	 * at an interface, where getSuperclass returns null. Superclass names are never compared, so a
	 * class name always yields false. For ArrayList and "java.util.Collection", List is reached
	 * first, and its super-interface Collection matches.
	 */
	private static Boolean searchHierarchy(Class clazz, String description) {
		for(Class iface : clazz.getInterfaces()) {
			if(iface.getName().equals(description)) {
				return Boolean.TRUE;
			} else if(searchHierarchy(iface, description)) {
				return Boolean.TRUE;
			}
		}
		Class superClazz = clazz.getSuperclass();
		if(superClazz == null) {
			return Boolean.FALSE;
		} else {
			return searchHierarchy(superClazz, description);
		}
	}

	@Override
	public InterceptionMethod[] getInterceptionMethods2() {
		return target instanceof Interceptor ? ((Interceptor) target).getInterceptionMethods() : null;
	}

	public Map getAttributes() {
		return attributes;
	}

	public Sample findFrame(Object target, Object marker, boolean add,
			boolean remove) {
		return recorder.findFrame(target, marker, add, remove);
	}

	public void release(Object object) {
		recorder.release(object);
	}

	public void addEntry(CallRecord record) {
		recorder.addEntry(record);
	}

	public boolean isCapturing() {
		return recorder.isCapturing();
	}

	public boolean isFlushing() {
		return recorder.isFlushing();
	}

	/**
	 * This public lookup always reserves, while findFrame(Object) never adds, removes or reserves.
	 */
	public Sample findFrame(ProfilerServices services, Object target,
			boolean add, boolean remove) {
		return findFrameFor(services, target, add, remove, true);
	}

	public Sample findFrame(Object target) {
		return findFrameFor(null, target, false, false, false);
	}

	private Sample findFrameFor(ProfilerServices services, Object target,
			boolean add, boolean remove, boolean reserve) {
		return recorder.findFrameFor(services, target, add, remove, reserve);
	}

	/**
	 * Reads through config, which can be a different object from the recorder.
	 */
	public NodeAccess getData(Object origin) {
		return config.getData(origin);
	}

	public ConfigState getState() {
		return state;
	}

	public void updateData(Object expData) {
		config.updateData(expData);
	}

	public void addEntry2(CallRecord record) {
		recorder.addEntry2(record);
	}
}
