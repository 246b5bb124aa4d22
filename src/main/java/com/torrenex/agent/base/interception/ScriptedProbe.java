/*
 * Builds script-driven probes from trigger configuration and installs them into the shared CHAIN.
 * install creates one ScriptedProbe per config, all writing into a fresh registry, and only then
 * hands that registry to CHAIN. A probe registers its metadata and context only when at least one
 * enabled method entry gets a nonzero method id. Each such method gets a ScriptInterceptor, and
 * all of them share the probe's per-thread CallFrame. CallFrame tracks the intercepted nesting
 * depth, so at most one call per thread is open for a probe at a time.
 */
package com.torrenex.agent.base.interception;

import com.torrenex.agent.base.CallContext;
import com.torrenex.agent.base.api.probe.model.AdviceHandler;
import com.torrenex.agent.base.control.DepthLimits;
import com.torrenex.agent.base.control.IdAllocator;
import com.torrenex.agent.base.control.ProbeControl;
import com.torrenex.agent.base.control.AbstractInterceptor;
import com.torrenex.agent.base.control.call.ActiveCall;
import com.torrenex.agent.base.probe.ProbeContext;
import com.torrenex.agent.base.control.probe.ProbeHandler;
import com.torrenex.agent.base.snapshot.ProbeReader;
import com.torrenex.agent.base.runtime.ActionConfigs;
import com.torrenex.agent.base.runtime.CallInfo;
import com.torrenex.agent.base.runtime.MethodIds;
import com.torrenex.agent.base.instrumentation.ScriptLoader;
import com.torrenex.agent.base.trigger.TriggerLog;
import com.torrenex.agent.base.trigger.config.TriggerConfig;
import com.torrenex.agent.base.util.LoadedScript;
import com.torrenex.agent.base.util.collections.primitive.HashObjectMap;
import com.torrenex.agent.base.util.collections.primitive.IntKeyedRegistry;

import java.io.IOException;
import java.util.Vector;

public class ScriptedProbe extends AbstractInterceptor {
	
	public static class CallFrame {
		public CallContext context = CallContext.current();

		public ActiveCall activeProbe;
		protected int depth;
		private int baseDepth;
		
		public boolean enter() {
			depth++;
			return (depth == 1);
		}
		
		// Hands back the active call once the frame unwinds to the depth at which it was pushed.
		public ActiveCall leave() {
			// A leave with depth already at zero is ignored, so an unmatched exit cannot push
			// depth below zero.
			if (depth > 0) {
				depth--;
				if (depth == baseDepth) {
					ActiveCall result = activeProbe;
					activeProbe = null;
					return result;
				}
			}
			return null;
		}
		
		public void push(ActiveCall call) {
			activeProbe = call;
			// baseDepth is one below the depth at push time. With a push at depth 1, the call is
			// handed back when leave brings the depth back to 0.
			baseDepth = depth - 1;
		}
		

	}
	
	public static final InterceptorChain CHAIN = new InterceptorChain();
	
	/**
	 * Configs that throw IOException are printed and skipped, so the rest still install. The
	 * registry is filled completely before setChain, so CHAIN switches from the old registry
	 * straight to the complete new one.
	 */
	public static void install(Vector scripts) throws IOException {
		IntKeyedRegistry<Interceptor[]> chain = new HashObjectMap<Interceptor[]>();
		for (int i = 0; i < scripts.size(); i++) {
			TriggerConfig torrenexScript = (TriggerConfig) scripts.get(i);
			try {
				new ScriptedProbe(chain, torrenexScript);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		CHAIN.setChain(chain);
	}
	
	/**
	 * Each thread gets its own CallFrame the first time get is called, through initialValue.
	 */
	private ThreadLocal<CallFrame> frames = new ThreadLocal<CallFrame>() {
		protected CallFrame createFrame() {
			return new CallFrame();
		}
		
		protected CallFrame initialValue() {
			return createFrame();
		}
	};
	
	private ScriptedProbe(IntKeyedRegistry<Interceptor[]> chain, TriggerConfig config) throws IOException {
		
		
		
		String name = config.getString("name", "Unknown");
		String title = config.getString("description", "[No description set]");
		
		boolean createData = config.getBoolean("annotatePayloads", false);
		// probeId stays 0 until the first method registers, so a config with no usable method
		// registers no probe.
		int probeId = 0;
		int maxDepth = 0;
		
		Vector methods = config.getChildren();
		for (int mi = 0; mi < methods.size(); mi++) {
			TriggerConfig config2 = (TriggerConfig) methods.get(mi);
			// Only children named method, compared without case, are used. A method entry counts
			// as enabled unless it says otherwise.
			if (config2.getElementName().equalsIgnoreCase("method") && config2.getBoolean("enabled", true)) {
				String methodScript = ActionConfigs.getText(config2, "script");
				int methodId = MethodIds.register(new CallInfo(config2));
				if (methodId != 0) {
					if (probeId == 0) {
						probeId = registerProbe(name, title);
						// maxDepth is looked up once, and only when payloads are not annotated.
						// Otherwise it stays 0 and is passed on as 0.
						if (!createData && (maxDepth == 0)) {
							maxDepth = DepthLimits.limitFor(probeId);
						}
					}
					// The interceptor is appended to any interceptors that earlier configs in the
					// same install registered for this method id.
					InterceptorChain.addInterceptor(chain, methodId, new ScriptInterceptor(
							frames, methodScript, contextImpl, probeId, maxDepth, createData));
				}
			}
			
		}
		if (probeId != 0) {
			ProbeControl.getState().register(contextImpl);
			contextImpl.getConfig().setName(contextImpl.getName());
		}
		
		
	}

	
	
	/**
	 * Sets up the metadata as a visible, user-defined probe with one Event type, plus an event
	 * counter and an average duration over type index 0. It then creates the probe context under a
	 * fresh node id and returns that id as the probe id.
	 */
	private int registerProbe(String name, String title) {
		metaData = (ProbeReader) AdviceHandler.create(name);
		metaData.setUserDefined(true);
		metaData.setVisible(true);
		metaData.setEnabled(true);
		metaData.setInternal(false);
		metaData.setName(name);
		// A blank description leaves the metadata's description unset.
		if (title.trim().length() > 0) {
			metaData.setDescription(title);
		}
		int[] indices = {0};
		metaData.setTypeNames(new String[]{"Event"});
		metaData.addCounter("Events", indices, "", false);
		metaData.addAverage("Average Duration", indices, "", false);
		int nodeId = IdAllocator.nextId();
		int methodIndex = IdAllocator.nextIndex();
		new ProbeContext(name, ProbeHandler.class, this, nodeId).getConfig().setEnabled(true);
		return nodeId;
	}

	
	@Override
	public AdviceHandler getMetaData() {
		return metaData;
	}
	
	/**
	 * A null or empty script gives null. Load failures are written to the trigger log and also
	 * give null, so callers get no describer.
	 */
	static LoadedScript loadScript(String script, ClassLoader loader) {
		if ((script == null) || (script.length() == 0)) {
			return null;
		} else {
			try {
				return ScriptLoader.load(script, loader);
			} catch (Throwable t) {
				TriggerLog.writer.println("Could not load script " + script);
				t.printStackTrace(TriggerLog.writer);
				return null;
			}
		}
	}
	
}
