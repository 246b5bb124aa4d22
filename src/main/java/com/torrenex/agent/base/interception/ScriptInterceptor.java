/*
 * Runs a per-method script when an intercepted call enters and times that call as an event of its
 * probe. Each thread keeps a call frame shared by the interceptors of the same probe. Only the
 * outermost intercepted entry on the thread runs the script and pushes an ActiveCall. The matching
 * exit or throw pops that call, applies the depth limit and annotation settings, and closes it
 * with a leave marker. Compiled scripts are cached per class loader through weak references.
 */
package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.ScriptContext;
import com.torrenex.agent.base.api.probe.model.Marker;
import com.torrenex.agent.base.control.call.ActiveCall;
import com.torrenex.agent.base.interception.ScriptedProbe.CallFrame;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.callback.MethodDescriber;
import com.torrenex.agent.base.trigger.TriggerLog;
import com.torrenex.agent.base.util.collections.CompactHashMap;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

class ScriptInterceptor implements Interceptor {

	/**
	 * Weak values let a compiled script be garbage-collected, and scriptFor then loads it again on
	 * next use.
	 */
	private final Map<ClassLoader, Reference<MethodDescriber>> loaders = Collections.synchronizedMap(new CompactHashMap<>());

	private final ThreadLocal<CallFrame> frames;

	private final String script;

	private final ProbeContext probe;

	private final int id;

	private final int maxDepth;

	private final boolean annotate;

	public ScriptInterceptor(ThreadLocal<CallFrame> frames, String script, ProbeContext probe,
			int id, int maxDepth, boolean annotate) {
		this.frames = frames;
		this.script = script;
		this.probe = probe;
		this.id = id;
		this.maxDepth = maxDepth;
		this.annotate = annotate;
	}

	public void onEnter(Class clazz, Object o, Object[] tuple, int id) throws Exception {
		try {
			// An inactive probe still raises the depth, so the matching finish() stays balanced,
			// but it records nothing.
			if (!probe.isActive()) {
				frames.get().enter();
				return;
			}
			CallFrame frame = frames.get();
			// enter returns true only at depth 1, so nested intercepted calls on this thread are
			// counted but not recorded.
			if (frame.enter()) {
				String name = runScript(clazz, o, tuple);
				// A null name, from a missing script or a describer that returns null, leaves the
				// frame with no active call, so finish has nothing to close.
				if (name != null) {
					recordCall(name, frame);
				}
			}
		} catch (Throwable t) {
			// Any failure, including one thrown by the script, goes to the trigger log and is not
			// passed on to the intercepted method.
			t.printStackTrace(TriggerLog.writer);
		}
	}

	@Nullable
	private String runScript(Class clazz, Object o, Object[] tuple) throws Exception {
		String name = null;
		MethodDescriber script = scriptFor(clazz);
		if (script != null) {
			name = script.describe(ScriptContext.getInstance(), clazz, o, tuple);
		}
		return name;
	}

	private void recordCall(String name, CallFrame frame) {
		ActiveCall call = new ActiveCall(probe, name, id);
		CallContext.startTiming(call.getRecord());
		frame.push(call);
	}

	public void onExit(Object result, Class clazz, int id) throws Exception {
		finish();
	}

	public void onThrow(Throwable throwable, Class clazz, int id) throws Exception {
		finish();
	}

	private void finish() {
		CallFrame frame = frames.get();
		// leave returns the call only when the depth falls back to where it was pushed, so exits
		// from inner calls pass straight through.
		ActiveCall located = frame.leave();
		if (located != null) {
			probe.getConfig().limitDepth(located, maxDepth);
			Marker leave = probe.createMarker(frame.context, located, 0, null);
			probe.getConfig().annotate(located.getRecord(), annotate);
			probe.leave(leave);
		}
	}

	private MethodDescriber scriptFor(Class clazz) {
		ClassLoader loader = null;
		if (clazz != null) {
			loader = clazz.getClassLoader();
		}
		// Classes from the bootstrap loader report a null loader, so the system loader is used as
		// the cache key instead.
		if (loader == null) {
			loader = ClassLoader.getSystemClassLoader();
		}
		MethodDescriber script = null;
		Reference ref = loaders.get(loader);
		if (ref != null) {
			script = (MethodDescriber) ref.get();
		}
		// A missing or cleared entry loads the script again. A failed load stores a reference to
		// null, so the load is tried again on the next call.
		if (script == null) {
			script = (MethodDescriber) ScriptedProbe.loadScript(this.script, loader);
			loaders.put(loader, new WeakReference<MethodDescriber>(script));
		}
		return script;
	}

}
