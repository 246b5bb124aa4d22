/*
 * Base for actions that carry a name and ProbeData hints read from the config.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.snapshot.ProbeData;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * 
 * object value action
 */
public abstract class ObjectValueAction extends Action {

	protected String name;
	protected ProbeData hints;

	public ObjectValueAction(TriggerConfig config) {
		hints = new ProbeData();
		name = config.getString("name", "");
		// An absent objectType or valueType falls back to the id of ProbeData's own default, so
		// the default type survives the round trip through its id.
		hints.setObjectType(ProbeData.objectTypeOf(config.getInt("objectType", ProbeData.toId(hints.getObjectType()))));
		hints.setValueType(ProbeData.valueTypeOf(config.getInt("valueType", ProbeData.toId(hints.getValueType()))));
		List descriptions = new ArrayList();
		Vector<TriggerConfig> elements = config.getChildren();
		// Only children named description count. Each adds its value attribute, or an empty
		// string, in config order; with none, the array is empty.
		for (TriggerConfig xe : elements) {
			if (xe.getName().equals("description"))
				descriptions.add(xe.getString("value", ""));
		}

		hints.setDescriptions((String[]) descriptions.toArray(new String[descriptions.size()]));
	}
}
