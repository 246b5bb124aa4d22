/*
 * Writes the configured message as one line to TriggerLog.writer each time it executes.
 */
package com.torrenex.agent.base.trigger.action;

import com.torrenex.agent.base.trigger.TriggerLog;
import com.torrenex.agent.base.trigger.config.TriggerConfig;

/**
 * 
 * message action
 */
public class MessageAction extends Action {

	private String message;

	public MessageAction(TriggerConfig actionConfig) {
		message = actionConfig.getString("message");
	}

	public void execute() {
		TriggerLog.writer.println(message);
	}
}
