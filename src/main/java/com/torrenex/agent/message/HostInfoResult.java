/*
 * A response that moves no data through the stream. write logs the message of the
 * HostInfoParameter stored under the "parameter" attribute and marks the context completed. read
 * takes the host name and port from context attributes.
 */
package com.torrenex.agent.message;

import com.torrenex.agent.AgentLog;
import com.torrenex.agent.io.HostInfoParameter;
import com.torrenex.agent.protocol.ConfigContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class HostInfoResult extends Response {

	private String hostName;
	private int hostPort;

	public void write(ConfigContext config, DataOutputStream dos) throws IOException {
		HostInfoParameter param = (HostInfoParameter)config.getAttribute("parameter");
		AgentLog.log(param.getMessage());
		config.setCompleted(true);
	}

	public void read(ConfigContext config, DataInputStream dis) throws IOException {
		hostName = (String)config.getAttribute("hostName");
		// The cast unboxes the attribute, so a missing hostPort attribute throws
		// NullPointerException.
		hostPort = (Integer)config.getAttribute("hostPort");
	}

	public String getHostName() {
		return hostName;
	}

	public int getHostPort() {
		return hostPort;
	}
}
