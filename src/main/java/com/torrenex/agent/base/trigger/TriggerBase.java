/*
 * Common base for triggers. It reads the enabled flag, the group id and the action list from a
 * TriggerConfig, and serializes the action list. Subclasses react to enable changes through
 * onEnabledChanged, and their own checks use isActive, which also requires TriggerManager.enabled.
 * addActionsFromConfig turns each action config into an Action through createAction and, unless
 * the subclass asks for flat actions, nests the actions that follow a sleep under that
 * DelayAction.
 */
package com.torrenex.agent.base.trigger;

import com.torrenex.agent.base.io.DataReader;
import com.torrenex.agent.base.io.DataWriter;
import com.torrenex.agent.base.runtime.ActionConfigs;
import com.torrenex.agent.base.trigger.action.Action;
import com.torrenex.agent.base.trigger.action.DelayAction;
import com.torrenex.agent.base.trigger.action.FeatureAction;
import com.torrenex.agent.base.trigger.action.GcAction;
import com.torrenex.agent.base.trigger.action.GcLogAction;
import com.torrenex.agent.base.trigger.action.HeapDumpAction;
import com.torrenex.agent.base.trigger.action.MarkerAction;
import com.torrenex.agent.base.trigger.action.MessageAction;
import com.torrenex.agent.base.trigger.action.NameAction;
import com.torrenex.agent.base.trigger.action.NoopAction;
import com.torrenex.agent.base.trigger.action.ObjectAction;
import com.torrenex.agent.base.trigger.action.ResetAction;
import com.torrenex.agent.base.trigger.action.SaveAction;
import com.torrenex.agent.base.trigger.action.ScriptAction;
import com.torrenex.agent.base.trigger.action.SingleScriptAction;
import com.torrenex.agent.base.trigger.action.SnapshotAction;
import com.torrenex.agent.base.trigger.action.StackTraceAction;
import com.torrenex.agent.base.trigger.action.StartCallTracerAction;
import com.torrenex.agent.base.trigger.action.StartMonitorRecordingAction;
import com.torrenex.agent.base.trigger.action.StartProbeRecordingAction;
import com.torrenex.agent.base.trigger.action.StartProbeTrackingAction;
import com.torrenex.agent.base.trigger.action.StartRecordingAction;
import com.torrenex.agent.base.trigger.action.StopCallTracerAction;
import com.torrenex.agent.base.trigger.action.StopMonitorRecordingAction;
import com.torrenex.agent.base.trigger.action.ThreadStatusAction;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class TriggerBase {
	
	public static boolean readFlag(TriggerConfig config, String key) {
		// Only the exact lowercase string "true" counts; any other value, including null, gives
		// false.
		return Boolean.TRUE.toString().equals(config.getString(key));
	}

	private boolean enabled;
	private String groupId = "";
	private List<Action> actions = new ArrayList<Action>();

	protected TriggerBase(TriggerConfig config) throws IOException {
		enabled = readFlag(config, "enabled");
		groupId = config.getString("groupId");
		// isPersistent is overridable and is called here, before the subclass's field initializers
		// and constructor body run, so an override must not depend on subclass state.
		addActionsFromConfig(ActionConfigs.read(config, "actions").getItems(), isPersistent());
	}
	
	/**
	 * Used for triggers built without a config: they are enabled, with no actions and an empty
	 * group id.
	 */
	protected TriggerBase() {
		enabled = true;
	}
	
	/**
	 * Apply the enable flag
	 */
	protected abstract void onEnabledChanged(boolean enabled);
	
    public void setEnabled(boolean enabled) {
		// Stores the flag first so that onEnabledChanged sees the new value through isActive.
		this.enabled = enabled;
		onEnabledChanged(enabled);
    }

	/**
	 * @return true iff globally on and enabled
	 */
	public boolean isActive() {
		return enabled && TriggerManager.enabled;
	}
    
    public void stop() {
    }

	/**
	 * If true, actions following a delay action are not attached to it
	 * but added directly.
	 */
	protected boolean isPersistent() {
		return false;
	}
    
	public String getGroupId() {
		return groupId;
	}

	public List<Action> getActions() {
		return actions;
	}
	
	public void readFrom(DataReader in) throws IOException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		// Format: each action is a true flag, its class name and its own data, and the list ends
		// with false. Actions are appended to the existing list, and each class needs a public
		// no-argument constructor.
		while (in.readBoolean()) {
			Class actionClass = Class.forName(in.readUTF());
			Action action = (Action) actionClass.newInstance();
			action.readFrom(in);
			actions.add(action);
		}
	}

	public void writeTo(DataWriter out, int extension) throws IOException {
		for (Action action : actions) {
			out.writeBoolean(true);
			// The runtime class name is written so that readFrom can recreate the action with
			// Class.forName.
			out.writeUTF(action.getClass().getName());
			action.writeTo(out, extension);
		}
		// sentinel
		out.writeBoolean(false);
	}

	/**
	 * @param flat if true, actions following a DelayAction are not attached to it
	 */
	private void addActionsFromConfig(Vector configs, boolean flat) {
		// Example with flat false and configs [sleep, message, waitForFinish, gc]: sleep is added
		// and becomes the current delay, and message is attached to it unless it runs immediately.
		// The marker then clears the delay and is added, and gc is added directly. With flat true
		// no delay is ever current, so every action is added directly; unknown types are skipped.
		DelayAction lastCreatedDelayAction = null;
		for (int i = 0; i < configs.size(); i++) {
			TriggerConfig actionConfig = (TriggerConfig) configs.get(i);
			Action action = createAction(actionConfig);
			if (action != null) {
				// Cleared before the check below so a waitForFinish marker always lands at top
				// level, where ActionDispatcher and ThresholdTrigger look for it.
				if (action instanceof NoopAction) {
					lastCreatedDelayAction = null;
				}
				if (lastCreatedDelayAction == null || action.runsImmediately()) {
					actions.add(action);
				} else {
					lastCreatedDelayAction.addSubsequentAction(action);
				}
				if (!flat && action instanceof DelayAction) {
					DelayAction delayAction = (DelayAction) action;
					lastCreatedDelayAction = delayAction;
				}
			}
		}
	}
	
	/**
	 * @return the action for the configured type, or null if the type is unknown
	 */
	private static Action createAction(TriggerConfig config) {
		// Matches the type with case-sensitive equals and returns a new instance on each call, so
		// no action object is shared between triggers.
		final String type = config.getType();
		if (type.equals("printMessage")) {
			return new MessageAction(config);
		} else if (type.equals("printMethodInvocation")) {
			return new StackTraceAction(config);
		} else if (type.equals("runScript")) {
			return new SingleScriptAction(config);
		} else if (type.equals("runInterceptorScript")) {
			return new ScriptAction(config);
		} else if (type.equals("sleep")) {
			return new DelayAction(config);
		} else if (type.equals("waitForFinish")) {
			return new NoopAction();
		} else if (type.equals("overrideThreadStatus")) {
			return new ThreadStatusAction(config);
		} else if (type.equals("addBookmark")) {
			return new MarkerAction(config);
		} else if (type.equals("hprofHeapdump")) {
			return new HeapDumpAction(config);
		} else if (type.equals("saveSnapshot")) {
			return new SaveAction(config);
		} else if (type.equals("runGc")) {
			return new GcAction();
		} else if (type.equals("triggerHeapdump")) {
			return new SnapshotAction(config);
		} else if (type.equals("triggerThreadDump")) {
			return new ResetAction();
		} else if (type.equals("markHeap")) {
			return new GcLogAction();
        } else if (type.equals("startRecording")) {
            return new StartRecordingAction(config);
        } else if (type.equals("stopRecording")) {
            return new FeatureAction(config);
		} else if (type.equals("startCallTracer")) {
			return new StartCallTracerAction(config);
		} else if (type.equals("stopCallTracer")) {
			return new StopCallTracerAction();
		} else if (type.equals("startMonitorRecording")) {
            return new StartMonitorRecordingAction(config);
        } else if (type.equals("stopMonitorRecording")) {
            return new StopMonitorRecordingAction();
        } else if (type.equals("startProbeRecording")) {
            return new StartProbeRecordingAction(config);
        } else if (type.equals("stopProbeRecording")) {
            return new NameAction(config);
        } else if (type.equals("startProbeTracking")) {
            return new StartProbeTrackingAction(config);
        } else if (type.equals("stopProbeTracking")) {
        	return new ObjectAction(config);
		}
		// Unknown types yield null, which addActionsFromConfig skips.
		return null;
	}
}
